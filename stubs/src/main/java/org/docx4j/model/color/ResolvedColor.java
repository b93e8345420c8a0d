/*
 * Stand-in for docx4j's resolved colour, which no served docx4j has.
 */
package org.docx4j.model.color;

import java.awt.Color;

/**
 * A concrete RGB colour with an opacity, the result of resolving a theme colour.
 */
public final class ResolvedColor {

	/** Opacity in DrawingML's thousandths of a percent: 100000 is opaque. */
	private static final int OPAQUE = 100000;

	private final double r;
	private final double g;
	private final double b;
	private final int alpha;

	ResolvedColor(double r, double g, double b, int alpha) {
		this.r = clamp(r);
		this.g = clamp(g);
		this.b = clamp(b);
		this.alpha = alpha;
	}

	static ResolvedColor of(Color color) {
		return new ResolvedColor(color.getRed() / 255.0, color.getGreen() / 255.0, color.getBlue() / 255.0, OPAQUE);
	}

	/** @return the colour as six hex digits, RRGGBB */
	public String toHex() {
		return String.format("%02X%02X%02X", Math.round(r * 255), Math.round(g * 255), Math.round(b * 255));
	}

	public boolean isOpaque() {
		return alpha >= OPAQUE;
	}

	/** @return the opacity in thousandths of a percent */
	public int getAlpha() {
		return alpha;
	}

	/** Word's themeTint: the share (0 to 255) of the colour kept, the rest white. */
	ResolvedColor wordTint(String hex) {
		double t = Integer.parseInt(hex, 16) / 255.0;
		return new ResolvedColor(1 - (1 - r) * t, 1 - (1 - g) * t, 1 - (1 - b) * t, alpha);
	}

	/** Word's themeShade: the share (0 to 255) of the colour kept, the rest black. */
	ResolvedColor wordShade(String hex) {
		double s = Integer.parseInt(hex, 16) / 255.0;
		return new ResolvedColor(r * s, g * s, b * s, alpha);
	}

	/** DrawingML's tint, in linear RGB: the share of the colour kept, the rest white. */
	ResolvedColor tint(double t) {
		return new ResolvedColor(gamma(1 - (1 - linear(r)) * t), gamma(1 - (1 - linear(g)) * t),
				gamma(1 - (1 - linear(b)) * t), alpha);
	}

	/** DrawingML's shade, in linear RGB: the share of the colour kept, the rest black. */
	ResolvedColor shade(double s) {
		return new ResolvedColor(gamma(linear(r) * s), gamma(linear(g) * s), gamma(linear(b) * s), alpha);
	}

	/** DrawingML's lumMod and lumOff: the luminance in HSL multiplied, then offset. */
	ResolvedColor luminance(double mod, double off) {
		double max = Math.max(r, Math.max(g, b));
		double min = Math.min(r, Math.min(g, b));
		double l = (max + min) / 2;
		double d = max - min;
		double s = d == 0 ? 0 : d / (1 - Math.abs(2 * l - 1));
		double h;
		if (d == 0) {
			h = 0;
		} else if (max == r) {
			h = ((g - b) / d) % 6;
		} else if (max == g) {
			h = (b - r) / d + 2;
		} else {
			h = (r - g) / d + 4;
		}
		h = (h * 60 + 360) % 360;
		l = clamp(l * mod + off);
		double c = (1 - Math.abs(2 * l - 1)) * s;
		double x = c * (1 - Math.abs((h / 60) % 2 - 1));
		double m = l - c / 2;
		double[] rgb = h < 60 ? new double[] { c, x, 0 } : h < 120 ? new double[] { x, c, 0 }
				: h < 180 ? new double[] { 0, c, x } : h < 240 ? new double[] { 0, x, c }
				: h < 300 ? new double[] { x, 0, c } : new double[] { c, 0, x };
		return new ResolvedColor(rgb[0] + m, rgb[1] + m, rgb[2] + m, alpha);
	}

	ResolvedColor withAlpha(int value) {
		return new ResolvedColor(r, g, b, value);
	}

	private static double linear(double c) {
		return c <= 0.04045 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
	}

	private static double gamma(double c) {
		return c <= 0.0031308 ? c * 12.92 : 1.055 * Math.pow(c, 1 / 2.4) - 0.055;
	}

	private static double clamp(double c) {
		return Math.max(0, Math.min(1, c));
	}
}
