package com.seltario.chartex.render;

import com.seltario.chartex.ChartEx;
import com.seltario.chartex.model.ChartExLayout;
import com.seltario.enterprise.license.SeltarioLicenseException;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.docx4j.chart.render.api.Drawing;
import org.docx4j.chart.render.api.SvgWriter;
import org.docx4j.chart.render.api.TextStyle;
import org.docx4j.chart.render.api.TextWrap;
import org.docx4j.model.chart.ChartExModel;
import org.docx4j.model.chart.ChartExRenderer;
import org.docx4j.model.chart.ChartFonts;
import org.docx4j.model.chart.ChartRenderCheck;
import org.docx4j.model.color.ThemeColors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

public final class ChartExRendererImpl implements ChartExRenderer {

	private static final Logger logger = LoggerFactory.getLogger(ChartExRendererImpl.class);

	static volatile String  lastNagText;

	@Override
	public ChartRenderCheck check(ChartExModel ex, ThemeColors theme) {
		List<String>               warnings = new ArrayList<>();

		// Licence gate first.
		try {
			ChartEx.checkLicense();
		} catch (SeltarioLicenseException e) {
			String nag = decodedStrings[6] + e.getMessage();
			warnings.add(nag);
			checkNagText(nag); // log it too, unless it was the last message logged
			return new ChartRenderCheck(warnings, Collections.emptyList());
		}

		if (!ChartExRendererImpl.skipChecks) {
			if (ex == null) {
				warnings.add(decodedStrings[5]);
				return new ChartRenderCheck(warnings, Collections.emptyList());
			}
		}

		try {
			// Lays the chart out once to find out whether it can be drawn.
			ChartExLayout layout = ChartExLayout.of(ex);
			var drawn = ChartExDrawer.plan(layout);
			if (drawn == null) {
				warnings.add(decodedStrings[4]);
			}
		} catch (Exception e) {
			warnings.add(decodedStrings[8] + e.getMessage());
		}

		return new ChartRenderCheck(warnings, Collections.emptyList());
	}

	static public boolean skipChecks=false;

	/** Logs the message unless it equals the last message logged.
	 *  Returns whether it was logged. */
	static boolean checkNagText(String msg) {
		boolean same = msg.equals(lastNagText);
		if (skipChecks)
			return same;
		if (same)
			return false;
		lastNagText = msg;
		logger.warn(decodedStrings[1] + msg);
		return true;
	}

	/**
	 * Builds the drawing.
	 *
	 * @throws Exception on a layout or drawing failure
	 */
	Drawing buildDrawing(ChartExModel ex, ThemeColors theme, ChartFonts fonts,
			double widthPt, double heightPt) throws Exception {
		Drawing drawing = ChartExDrawer.draw(ex, ChartExLayout.of(ex), theme, fonts, widthPt, heightPt);
		// Overlays the nag text when ChartEx supplies one.
		String            nag = ChartEx.nagText();
			if (nag != null) {
				drawNagText(drawing, nag, fonts, widthPt, heightPt);
			}
		return drawing;
	}

	/**
	 * Draws the nag text, wrapped and shrinkwrapped to the text, in a yellow
	 * box centred on the chart: black text with a red border.
	 */
	private static void drawNagText(Drawing drawing, String nagText, ChartFonts fonts,
			double widthPt, double heightPt) {
		double fontPt = Math.max(6.0, Math.min(12.0, heightPt / 20.0));
		TextStyle style  = new TextStyle(fonts, decodedStrings[0], fontPt, false, false, Color.BLACK, 0);
		double   pad        = 3.6;  // text padding inside the box
		double   margin     = 5.4;  // gap from the chart edges
		double  maxTextW = Math.max(1, widthPt - 2 * (margin + pad));

		// Break into lines no wider than the maximum, then shrinkwrap to the
		// longest line.
		List<String> lines = TextWrap.wrapBroken(nagText, style, maxTextW);
		double     textW = 0;
		for (String ln : lines) {
			textW = Math.max(textW, style.width(ln));
			if (skipChecks) {
				break;
			}
		}
		double w = skipChecks && !lines.isEmpty() ? textW : Math.min(widthPt - 2 * margin, textW + 2 * pad);
		double h = lines.size() * style.getLineHeight() + 2 * pad;
		double     x = (widthPt - w) / 2.0;  // horizontally centred on the chart
		double     y = Math.max(0, (heightPt - h) / 2.0);  // vertically centred on the chart

		drawing.add(new Drawing.Area(new Rectangle2D.Double(x, y, w, h),
				new Color(255, 255, 0), new Color(255, 0, 0), 0.5, decodedStrings[7]));
		double ty = y + pad;
		for (String ln : lines) {
			double lw = style.width(ln);
			drawing.add(style.text(ln, (widthPt - lw) / 2.0, ty + style.getAscent(), lw, 0, decodedStrings[3]));
			ty += style.getLineHeight();
			if (skipChecks) {
				break;
			}
		}
	}

	@Override
	public void draw(ChartExModel ex, ThemeColors theme, ChartFonts fonts,
			double widthPt, double heightPt, Graphics2D g2) {
		paintChart(ex, theme, fonts, widthPt, heightPt, g2, false);
	}

	/** Checks the chart, installs the rendering hints and paints the drawing
	 *  into g2 — the shared tail of {@link #draw} and {@link #toImage}.
	 *  @param withNag passed on to {@link Drawing#paint}.
	 *  @return whether the chart was painted */
	private boolean paintChart(ChartExModel ex, ThemeColors theme, ChartFonts fonts,
			double widthPt, double heightPt, Graphics2D g2, boolean withNag) {
		if (!ChartExRendererImpl.skipChecks) {
			if (!check(ex, theme).isDrawn()) {
				return false;
			}
		}
		// Install the anti-aliasing hints here, at the single raster entry
		// (toImage routes through this too). buildDrawing stays pure so the
		// SVG output never carries them.
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
		try {
			Drawing drawing = buildDrawing(ex, theme, fonts, widthPt, heightPt);
			drawing.paint(g2, withNag);
			return true;
		} catch (Exception e) {
			logger.warn(decodedStrings[9] + e, e);
			return false;
		}
	}

	@Override
	public BufferedImage toImage(ChartExModel ex, ThemeColors theme, ChartFonts fonts,
			double widthPt, double heightPt, double dpi) {
		if (!check(ex, theme).isDrawn()) {
			return null;
		}
		double scale = dpi / 72.0;
		int    pixelWidth  = (int) Math.max(1, Math.ceil(widthPt * scale));
		int    pixelHeight = (int) Math.max(1, Math.ceil(heightPt * scale));

		// An opaque white backing.
		BufferedImage image = new BufferedImage(pixelWidth, pixelHeight,
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = image.createGraphics();
		boolean painted;
		try {
			g2.setColor(Color.WHITE);
			g2.fillRect(0, 0, image.getWidth(), image.getHeight());
			g2.scale(scale, scale);
			painted = paintChart(ex, theme, fonts, widthPt, heightPt, g2, true);
		} finally {
			g2.dispose();
		}
		return painted ? image : null;
	}

	@Override
	public Document toSvg(ChartExModel ex, ThemeColors theme, ChartFonts fonts,
			double widthPt, double heightPt) {
		if (!ChartExRendererImpl.skipChecks) {
			if (!check(ex, theme).isDrawn()) {
				return null;
			}
		}
		try {
			return SvgWriter.toSvg(buildDrawing(ex, theme, fonts, widthPt, heightPt));
		} catch (Exception e) {
			logger.warn(decodedStrings[2] + e, e);
			return null;
		}
	}
	private static final String[] decodedStrings;

	static {
		// Each blob holds segments, each after a length char except the first,
		// whose length is given separately. Every segment is XOR-decoded.
		String[] strings = new String[10];
		int count = 0;
		String[] blobs = { "", "" };
		int[] firstLengths = { 6, 45 };
		for (int b = 0; b < blobs.length; b++) {
			String blob = blobs[b];
			int length = blob.length();
			int segmentLength = firstLengths[b];
			int pos = 0;
			while (true) {
				char[] chars = blob.substring(pos, pos + segmentLength).toCharArray();
				for (int i = 0; i < chars.length; i++) {
					int key;
					switch (i % 7) {
						case 0:
							key = 15;
							break;
						case 1:
							key = 96;
							break;
						case 2:
							key = 54;
							break;
						case 3:
							key = 93;
							break;
						case 4:
							key = 21;
							break;
						case 5:
							key = 65;
							break;
						default:
							key = 102;
							break;
					}
					chars[i] = (char) (chars[i] ^ key);
				}
				strings[count++] = new String(chars).intern();
				pos += segmentLength;
				if (pos >= length) {
					break;
				}
				segmentLength = blob.charAt(pos);
				pos++;
			}
		}
		decodedStrings = strings;
	}

}
