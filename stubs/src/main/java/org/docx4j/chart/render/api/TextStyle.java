/*
 * Stand-in for the chart text style of docx4j's chart output, which no served docx4j has.
 * Written from the calls of this project's chartex renderer; measures with AWT's font metrics.
 */
package org.docx4j.chart.render.api;

import java.awt.Color;
import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.font.TextAttribute;
import java.util.Collections;

import org.docx4j.model.chart.ChartFonts;

/**
 * A font, size and colour that text is measured and drawn in, in points.
 */
public final class TextStyle {

	private static final FontRenderContext CONTEXT = new FontRenderContext(null, true, true);

	private final Font font;
	private final Color color;
	private final LineMetrics metrics;

	/**
	 * @param kern the smallest size, in hundredths of a point, that is kerned; 0 for none
	 */
	public TextStyle(ChartFonts fonts, String typeface, double sizePt, boolean bold, boolean italic, Color color,
			int kern) {
		int style = (bold ? Font.BOLD : Font.PLAIN) | (italic ? Font.ITALIC : Font.PLAIN);
		Font base = new Font(fonts.resolve(typeface), style, 1).deriveFont((float) sizePt);
		if (kern > 0 && sizePt * 100 >= kern) {
			base = base.deriveFont(Collections.singletonMap(TextAttribute.KERNING, TextAttribute.KERNING_ON));
		}
		this.font = base;
		this.color = color;
		this.metrics = font.getLineMetrics("Xg", CONTEXT);
	}

	public Font getFont() {
		return font;
	}

	public Color getColor() {
		return color;
	}

	/** @return the advance width of the text, in points */
	public double width(String text) {
		return text.isEmpty() ? 0 : font.getStringBounds(text, CONTEXT).getWidth();
	}

	/** @return the distance from one baseline to the next, in points */
	public double getLineHeight() {
		return metrics.getAscent() + metrics.getDescent() + metrics.getLeading();
	}

	public double getAscent() {
		return metrics.getAscent();
	}

	/** @return the text drawn in this style with its baseline starting at x, baseline (width and role are not kept) */
	public Drawing.Text text(String text, double x, double baseline, double width, double angleDeg, String role) {
		return new Drawing.Text(text, x, baseline, angleDeg, this);
	}
}
