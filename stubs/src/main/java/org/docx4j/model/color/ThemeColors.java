/*
 * Stand-in for the theme colour resolution of docx4j's model, which no served docx4j has.
 * Written from the calls of this project.
 */
package org.docx4j.model.color;

import java.awt.Color;
import java.io.InputStream;

import org.docx4j.XmlUtils;
import org.docx4j.dml.CTColor;
import org.docx4j.dml.CTColorScheme;
import org.docx4j.dml.Theme;
import org.docx4j.openpackaging.exceptions.Docx4JException;

/**
 * The colours of a theme's colour scheme.
 */
public final class ThemeColors {

	/** The Office theme that docx4j's jar carries, for a package without a theme. */
	static final String DEFAULT_THEME = "/org/docx4j/openpackaging/parts/PresentationML/theme.xml";

	private final Theme theme;

	private ThemeColors(Theme theme) {
		this.theme = theme;
	}

	/**
	 * @param theme the theme, or null for docx4j's Office theme
	 */
	public static ThemeColors of(Theme theme) throws Docx4JException {
		return new ThemeColors(theme == null ? defaultTheme() : theme);
	}

	static Theme defaultTheme() throws Docx4JException {
		try (InputStream in = ThemeColors.class.getResourceAsStream(DEFAULT_THEME)) {
			return (Theme) XmlUtils.unmarshal(in);
		} catch (Exception e) {
			throw new Docx4JException("Can't read " + DEFAULT_THEME, e);
		}
	}

	public Theme getTheme() {
		return theme;
	}

	/**
	 * @param name a colour of the scheme: dk1, lt1, dk2, lt2, accent1 to accent6, hlink or folHlink
	 * @return the colour, or null where the scheme has none by that name
	 */
	public Color getSchemeColor(String name) {
		CTColorScheme scheme = theme.getThemeElements().getClrScheme();
		CTColor color;
		switch (name) {
		case "dk1": color = scheme.getDk1(); break;
		case "lt1": color = scheme.getLt1(); break;
		case "dk2": color = scheme.getDk2(); break;
		case "lt2": color = scheme.getLt2(); break;
		case "accent1": color = scheme.getAccent1(); break;
		case "accent2": color = scheme.getAccent2(); break;
		case "accent3": color = scheme.getAccent3(); break;
		case "accent4": color = scheme.getAccent4(); break;
		case "accent5": color = scheme.getAccent5(); break;
		case "accent6": color = scheme.getAccent6(); break;
		case "hlink": color = scheme.getHlink(); break;
		case "folHlink": color = scheme.getFolHlink(); break;
		default: return null;
		}
		if (color != null && color.getSrgbClr() != null) {
			return new Color(Integer.parseInt(color.getSrgbClr().getVal(), 16));
		}
		byte[] rgb = color == null || color.getSysClr() == null ? null : color.getSysClr().getLastClr();
		return rgb == null ? null : new Color(rgb[0] & 0xFF, rgb[1] & 0xFF, rgb[2] & 0xFF);
	}
}
