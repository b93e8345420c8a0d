/*
 * Stand-in for the chart pictures of docx4j's chart output, which no served docx4j has.
 * A plain host: it hands a chart to the chartex renderer found by ServiceLoader.
 */
package org.docx4j.model.chart;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ServiceLoader;

import javax.imageio.ImageIO;

import org.docx4j.dml.CTPositiveSize2D;
import org.docx4j.dml.Theme;
import org.docx4j.dml.wordprocessingDrawing.Anchor;
import org.docx4j.dml.wordprocessingDrawing.Inline;
import org.docx4j.model.color.ThemeColors;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.DrawingML.ChartExSpacePart;

/**
 * Checks and draws the chart a reference shows.
 */
public final class ChartImages {

	private static final double EMU_PER_POINT = 12700;

	/** The size of a chart whose anchor gives none, in points (5 by 3 inches). */
	private static final double DEFAULT_WIDTH = 360;
	private static final double DEFAULT_HEIGHT = 216;

	private ChartImages() {
	}

	/** @return the renderer's check of the chart */
	public static ChartRenderCheck check(ChartRef ref) throws Docx4JException {
		return renderer().check(ChartExModel.read((ChartExSpacePart<?>) ref.getChartPart()), theme(ref));
	}

	/** @return the chart drawn at its anchor's size as a PNG picture */
	public static byte[] toPng(ChartRef ref, double dpi) throws Docx4JException {
		ThemeColors theme = theme(ref);
		CTPositiveSize2D extent = ref.getAnchor() instanceof Inline ? ((Inline) ref.getAnchor()).getExtent()
				: ref.getAnchor() instanceof Anchor ? ((Anchor) ref.getAnchor()).getExtent() : null;
		double width = extent == null ? DEFAULT_WIDTH : extent.getCx() / EMU_PER_POINT;
		double height = extent == null ? DEFAULT_HEIGHT : extent.getCy() / EMU_PER_POINT;
		BufferedImage image = renderer().toImage(ChartExModel.read((ChartExSpacePart<?>) ref.getChartPart()), theme,
				ChartFonts.of(theme.getTheme()), width, height, dpi);
		if (image == null) {
			throw new Docx4JException("The chart " + ref.getName() + " is not drawn");
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, "png", out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new Docx4JException("Can't write the chart " + ref.getName(), e);
		}
	}

	private static ThemeColors theme(ChartRef ref) {
		return ref.getChartPart().getPackage() instanceof WordprocessingMLPackage
				? ThemeColors.of((WordprocessingMLPackage) ref.getChartPart().getPackage())
				: ThemeColors.of((Theme) null);
	}

	private static ChartExRenderer renderer() throws Docx4JException {
		return ServiceLoader.load(ChartExRenderer.class).findFirst()
				.orElseThrow(() -> new Docx4JException("No chartex renderer is installed"));
	}
}
