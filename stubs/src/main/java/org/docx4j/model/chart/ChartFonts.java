/*
 * Stand-in for the chart font resolution of docx4j's chart output, which no served docx4j has.
 */
package org.docx4j.model.chart;

import org.docx4j.dml.BaseStyles;
import org.docx4j.dml.Theme;

/**
 * Resolves the typefaces a chart names, the theme's major and minor fonts among them.
 */
public final class ChartFonts {

	private final String major;
	private final String minor;

	public ChartFonts(String major, String minor) {
		this.major = major;
		this.minor = minor;
	}

	/** @return the fonts of a theme's font scheme */
	public static ChartFonts of(Theme theme) {
		BaseStyles.FontScheme scheme = theme.getThemeElements().getFontScheme();
		return new ChartFonts(scheme.getMajorFont().getLatin().getTypeface(),
				scheme.getMinorFont().getLatin().getTypeface());
	}

	/**
	 * @return the font family of a typeface: +mj-* is the theme's major font,
	 *         +mn-* and none its minor font
	 */
	public String resolve(String typeface) {
		if (typeface == null || typeface.isEmpty() || typeface.startsWith("+mn-")) {
			return minor;
		}
		return typeface.startsWith("+mj-") ? major : typeface;
	}
}
