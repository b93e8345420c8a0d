/*
 * Stand-in for the theme colour resolution of docx4j's model, which no served docx4j has.
 * Written from the calls of this project.
 */
package org.docx4j.model.color;

import java.awt.Color;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.docx4j.XmlUtils;
import org.docx4j.dml.CTColor;
import org.docx4j.dml.CTColorMapping;
import org.docx4j.dml.CTColorScheme;
import org.docx4j.dml.CTSRgbColor;
import org.docx4j.dml.CTSystemColor;
import org.docx4j.dml.CTStyleMatrix;
import org.docx4j.dml.Theme;
import org.docx4j.model.theme.DefaultTheme;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.DrawingML.Chart;
import org.docx4j.openpackaging.parts.ThemePart;
import org.docx4j.openpackaging.parts.WordprocessingML.DocumentSettingsPart;
import org.docx4j.wml.CTColorSchemeMapping;
import org.docx4j.wml.CTSettings;
import org.docx4j.wml.STColorSchemeIndex;

/**
 * The colours of a theme's colour scheme, with the mapping of the background and
 * text colours (bg1, tx1, bg2, tx2) to scheme colours, and the placeholder colour
 * (phClr) of a style matrix reference.
 */
public final class ThemeColors {

	private final Theme theme;
	/** bg1, tx1, bg2 and tx2 to the scheme colours they stand for. */
	private final Map<String, String> mapping;
	private final ResolvedColor placeholder;

	private ThemeColors(Theme theme, Map<String, String> mapping, ResolvedColor placeholder) {
		this.theme = theme;
		this.mapping = mapping;
		this.placeholder = placeholder;
	}

	/**
	 * @param theme the theme, or null for the default theme
	 */
	public static ThemeColors of(Theme theme) {
		Map<String, String> mapping = new HashMap<>();
		mapping.put("bg1", "lt1");
		mapping.put("tx1", "dk1");
		mapping.put("bg2", "lt2");
		mapping.put("tx2", "dk2");
		return new ThemeColors(theme == null ? defaultTheme() : theme, mapping, null);
	}

	/**
	 * @return the colours of a document's theme (the default theme where it has
	 *         none), mapped as its settings say
	 */
	public static ThemeColors of(WordprocessingMLPackage pkg) {
		ThemePart themePart = pkg.getMainDocumentPart().getThemePart();
		ThemeColors colors = of(themePart == null ? null : themePart.getJaxbElement());
		DocumentSettingsPart settingsPart = pkg.getMainDocumentPart().getDocumentSettingsPart();
		CTSettings settings = settingsPart == null ? null : settingsPart.getJaxbElement();
		return settings == null || settings.getClrSchemeMapping() == null ? colors
				: colors.withWordMapping(settings.getClrSchemeMapping());
	}

	private static Theme defaultTheme() {
		String resource = DefaultTheme.getDefaultTheme().resource();
		try (InputStream in = ThemeColors.class.getClassLoader().getResourceAsStream(resource)) {
			return (Theme) XmlUtils.unwrap(XmlUtils.unmarshal(in));
		} catch (Exception e) {
			throw new IllegalStateException("Can't read the default theme " + resource, e);
		}
	}

	/** @return these colours with a WordprocessingML document's colour mapping (w:clrSchemeMapping) */
	public ThemeColors withWordMapping(CTColorSchemeMapping wordMapping) {
		Map<String, String> mapped = new HashMap<>(mapping);
		put(mapped, "bg1", wordMapping.getBg1());
		put(mapped, "tx1", wordMapping.getT1());
		put(mapped, "bg2", wordMapping.getBg2());
		put(mapped, "tx2", wordMapping.getT2());
		return new ThemeColors(theme, mapped, placeholder);
	}

	private static void put(Map<String, String> mapping, String key, STColorSchemeIndex index) {
		if (index != null) {
			String value = index.value();
			mapping.put(key, value.startsWith("dark") ? "dk" + value.substring(4)
					: value.startsWith("light") ? "lt" + value.substring(5)
					: value.equals("hyperlink") ? "hlink" : value.equals("followedHyperlink") ? "folHlink" : value);
		}
	}

	/** @return these colours with a chart's colour mapping override (c:clrMapOvr), where it has one */
	public ThemeColors forChart(Chart chart) {
		CTColorMapping override = chart.getJaxbElement().getClrMapOvr();
		if (override == null) {
			return this;
		}
		Map<String, String> mapped = new HashMap<>(mapping);
		mapped.put("bg1", override.getBg1().value());
		mapped.put("tx1", override.getTx1().value());
		mapped.put("bg2", override.getBg2().value());
		mapped.put("tx2", override.getTx2().value());
		return new ThemeColors(theme, mapped, placeholder);
	}

	/** @return these colours with phClr standing for the given colour */
	public ThemeColors withPlaceholder(ResolvedColor color) {
		return new ThemeColors(theme, mapping, color);
	}

	/** @return the theme's format scheme (its style matrix), or null */
	public CTStyleMatrix getFormatScheme() {
		return theme.getThemeElements() == null ? null : theme.getThemeElements().getFmtScheme();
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
		return color == null ? null : toColor(color.getSrgbClr(), color.getSysClr());
	}

	/** @return an RGB colour, or else a system colour's last value; null where there is neither */
	static Color toColor(CTSRgbColor rgb, CTSystemColor system) {
		if (rgb != null) {
			return new Color(Integer.parseInt(rgb.getVal(), 16));
		}
		byte[] last = system == null ? null : system.getLastClr();
		return last == null ? null : new Color(last[0] & 0xFF, last[1] & 0xFF, last[2] & 0xFF);
	}

	/**
	 * @param name a scheme colour, bg1, tx1, bg2, tx2 (through the mapping) or phClr
	 * @return the colour, or null where there is none
	 */
	ResolvedColor resolve(String name) {
		if ("phClr".equals(name)) {
			return placeholder;
		}
		Color color = getSchemeColor(mapping.getOrDefault(name, name));
		return color == null ? null : ResolvedColor.of(color);
	}
}
