/*
 * Stand-in for the chartex renderer plug-in interface of docx4j's chart output, which no
 * served docx4j has. A renderer is found by ServiceLoader (see ChartImages).
 */
package org.docx4j.model.chart;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.docx4j.model.color.ThemeColors;
import org.w3c.dom.Document;

/**
 * Draws chartex charts.
 */
public interface ChartExRenderer {

	/** @return whether the chart can be drawn, and what is refused or simplified */
	ChartRenderCheck check(ChartExModel chart, ThemeColors theme);

	/** Draws the chart, sized in points, on g. */
	void draw(ChartExModel chart, ThemeColors theme, ChartFonts fonts, double widthPt, double heightPt,
			Graphics2D g);

	/** @return the chart as a picture at the resolution given, or null where it is not drawn */
	BufferedImage toImage(ChartExModel chart, ThemeColors theme, ChartFonts fonts, double widthPt, double heightPt,
			double dpi);

	/** @return the chart as an SVG document, or null where it is not drawn */
	Document toSvg(ChartExModel chart, ThemeColors theme, ChartFonts fonts, double widthPt, double heightPt);
}
