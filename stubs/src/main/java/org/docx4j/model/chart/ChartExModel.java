/*
 * Stand-in for the chartex model of docx4j's chart output, which no served docx4j has.
 * Written from the calls of this project's chartex layout and renderer.
 */
package org.docx4j.model.chart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.docx4j.XmlUtils;

import org.docx4j.com.microsoft.schemas.office.drawing.x2014.chartex.CTChart;
import org.docx4j.com.microsoft.schemas.office.drawing.x2014.chartex.CTChartSpace;
import org.docx4j.com.microsoft.schemas.office.drawing.x2014.chartex.CTSeries;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.parts.DrawingML.ChartExSpacePart;

/**
 * A chartex part's chart space read as a chart: its series in document order.
 */
public final class ChartExModel {

	/** One series of the chart. */
	public static final class Series {
		private final CTSeries source;

		Series(CTSeries source) {
			this.source = source;
		}

		public CTSeries getSource() {
			return source;
		}

		/** @return the series' layout id, such as waterfall or sunburst */
		public String getLayout() {
			return source.getLayoutId() == null ? null : source.getLayoutId().value();
		}

		public boolean isHidden() {
			return source.isHidden();
		}
	}

	private final CTChartSpace source;
	private final ChartExSpacePart part;
	private final List<Series> series = new ArrayList<>();

	private ChartExModel(CTChartSpace source, ChartExSpacePart part) {
		this.source = source;
		this.part = part;
		CTChart chart = source.getChart();
		if (chart != null && chart.getPlotArea() != null && chart.getPlotArea().getPlotAreaRegion() != null) {
			for (CTSeries s : chart.getPlotArea().getPlotAreaRegion().getSeries()) {
				series.add(new Series(s));
			}
		}
	}

	/** Reads the chart space of a chartex part. */
	public static ChartExModel read(ChartExSpacePart<?> part) throws Docx4JException {
		return new ChartExModel((CTChartSpace) XmlUtils.unwrap(part.getContents()), part);
	}

	public CTChartSpace getSource() {
		return source;
	}

	public ChartExSpacePart getPart() {
		return part;
	}

	public List<Series> getSeries() {
		return Collections.unmodifiableList(series);
	}

	/** @return whether the chart shows a title */
	public boolean getShownTitle() {
		return source.getChart() != null && source.getChart().getTitle() != null;
	}
}
