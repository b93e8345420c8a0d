/*
 * Stand-in for the resolution of DrawingML theme colours in docx4j's model, which no
 * served docx4j has.
 */
package org.docx4j.model.color;

import jakarta.xml.bind.JAXBElement;

import java.util.List;

import org.docx4j.dml.CTBlipFillProperties;
import org.docx4j.dml.CTFixedPercentage;
import org.docx4j.dml.CTGradientFillProperties;
import org.docx4j.dml.CTGroupFillProperties;
import org.docx4j.dml.CTNoFillProperties;
import org.docx4j.dml.CTPatternFillProperties;
import org.docx4j.dml.CTPercentage;
import org.docx4j.dml.CTPositiveFixedPercentage;
import org.docx4j.dml.CTPositivePercentage;
import org.docx4j.dml.CTSchemeColor;
import org.docx4j.dml.CTSolidColorFillProperties;
import org.docx4j.dml.CTStyleMatrix;
import org.docx4j.dml.CTStyleMatrixReference;

/**
 * Resolves DrawingML scheme colours (a:schemeClr with its tint, shade, lumMod,
 * lumOff and alpha) and style matrix references to RGB.
 */
public final class DrawingMLColors {

	private DrawingMLColors() {
	}

	/** @return the scheme colour with its transforms applied, or null where the theme lacks it */
	public static ResolvedColor resolve(CTSchemeColor schemeColor, ThemeColors colors) {
		ResolvedColor color = schemeColor.getVal() == null ? null : colors.resolve(schemeColor.getVal().value());
		if (color == null) {
			return null;
		}
		double lumMod = 1;
		double lumOff = 0;
		for (JAXBElement<?> transform : schemeColor.getEGColorTransform()) {
			int value = percentage(transform.getValue());
			switch (transform.getName().getLocalPart()) {
			case "tint":
				color = color.tint(value / 100000.0);
				break;
			case "shade":
				color = color.shade(value / 100000.0);
				break;
			case "lumMod":
				lumMod = value / 100000.0;
				break;
			case "lumOff":
				lumOff = value / 100000.0;
				break;
			case "alpha":
				color = color.withAlpha(value);
				break;
			default:
				break;
			}
		}
		return lumMod == 1 && lumOff == 0 ? color : color.luminance(lumMod, lumOff);
	}

	/** @return the colour a style matrix reference gives, or null where it gives a scheme colour the theme lacks or none */
	public static ResolvedColor resolve(CTStyleMatrixReference reference, ThemeColors colors) {
		if (reference.getSchemeClr() != null) {
			return resolve(reference.getSchemeClr(), colors);
		}
		java.awt.Color color = ThemeColors.toColor(reference.getSrgbClr(), reference.getSysClr());
		return color == null ? null : ResolvedColor.of(color);
	}

	/**
	 * @return the fill a fill reference picks: index 1 up from the format
	 *         scheme's fill styles, 1001 up from its background fill styles; none for 0
	 */
	public static StyleFill fillReference(CTStyleMatrixReference reference, ThemeColors colors) {
		CTStyleMatrix scheme = colors.getFormatScheme();
		int idx = (int) reference.getIdx();
		List<Object> fills = null;
		if (scheme != null && idx >= 1001 && scheme.getBgFillStyleLst() != null) {
			fills = scheme.getBgFillStyleLst().getEGFillProperties();
			idx -= 1000;
		} else if (scheme != null && idx >= 1 && idx < 1001 && scheme.getFillStyleLst() != null) {
			fills = scheme.getFillStyleLst().getEGFillProperties();
		}
		Object fill = fills == null || idx > fills.size() ? null : fills.get(idx - 1);
		Object value = fill instanceof JAXBElement ? ((JAXBElement<?>) fill).getValue() : fill;
		StyleFill.Kind kind = value instanceof CTSolidColorFillProperties ? StyleFill.Kind.SOLID
				: value instanceof CTGradientFillProperties ? StyleFill.Kind.GRADIENT
				: value instanceof CTPatternFillProperties ? StyleFill.Kind.PATTERN
				: value instanceof CTBlipFillProperties ? StyleFill.Kind.PICTURE
				: value instanceof CTGroupFillProperties ? StyleFill.Kind.GROUP : StyleFill.Kind.NONE;
		return new StyleFill(kind, kind == StyleFill.Kind.NONE || value instanceof CTNoFillProperties ? null : value);
	}

	private static int percentage(Object value) {
		if (value instanceof CTPositiveFixedPercentage) {
			return ((CTPositiveFixedPercentage) value).getVal();
		}
		if (value instanceof CTPositivePercentage) {
			return ((CTPositivePercentage) value).getVal();
		}
		if (value instanceof CTFixedPercentage) {
			return ((CTFixedPercentage) value).getVal();
		}
		return value instanceof CTPercentage ? ((CTPercentage) value).getVal() : 0;
	}
}
