/*
 * Stand-in for the resolution of WordprocessingML theme colours in docx4j's model, which
 * no served docx4j has.
 */
package org.docx4j.model.color;

import org.docx4j.wml.CTBorder;
import org.docx4j.wml.CTShd;
import org.docx4j.wml.Color;
import org.docx4j.wml.STThemeColor;
import org.docx4j.wml.U;

/**
 * Resolves the theme colours of WordprocessingML (w:themeColor with w:themeTint
 * and w:themeShade) to RGB.
 */
public final class WordColors {

	private WordColors() {
	}

	public static ResolvedColor of(Color color, ThemeColors colors) {
		return resolve(color.getThemeColor(), color.getThemeTint(), color.getThemeShade(), colors);
	}

	public static ResolvedColor of(CTBorder border, ThemeColors colors) {
		return resolve(border.getThemeColor(), border.getThemeTint(), border.getThemeShade(), colors);
	}

	public static ResolvedColor of(U underline, ThemeColors colors) {
		return resolve(underline.getThemeColor(), underline.getThemeTint(), underline.getThemeShade(), colors);
	}

	/** @return the shading's fill colour */
	public static ResolvedColor fill(CTShd shd, ThemeColors colors) {
		return resolve(shd.getThemeFill(), shd.getThemeFillTint(), shd.getThemeFillShade(), colors);
	}

	/** @return the shading's pattern colour */
	public static ResolvedColor pattern(CTShd shd, ThemeColors colors) {
		return resolve(shd.getThemeColor(), shd.getThemeTint(), shd.getThemeShade(), colors);
	}

	/**
	 * @return the theme colour with its tint or shade (hex shares, 00 to FF), or
	 *         null where it is none or the theme lacks it
	 */
	private static ResolvedColor resolve(STThemeColor themeColor, String tint, String shade, ThemeColors colors) {
		if (themeColor == null || themeColor == STThemeColor.NONE) {
			return null;
		}
		ResolvedColor color = colors.resolve(schemeName(themeColor));
		if (color != null && tint != null) {
			color = color.wordTint(tint);
		}
		if (color != null && shade != null) {
			color = color.wordShade(shade);
		}
		return color;
	}

	private static String schemeName(STThemeColor themeColor) {
		switch (themeColor) {
		case DARK_1: return "dk1";
		case LIGHT_1: return "lt1";
		case DARK_2: return "dk2";
		case LIGHT_2: return "lt2";
		case HYPERLINK: return "hlink";
		case FOLLOWED_HYPERLINK: return "folHlink";
		case BACKGROUND_1: return "bg1";
		case TEXT_1: return "tx1";
		case BACKGROUND_2: return "bg2";
		case TEXT_2: return "tx2";
		default: return themeColor.value();
		}
	}
}
