/*
 * Builds a chartex chart space from a ChartExDefinition and wraps it in a new ChartExSpacePart.
 * create validates the definition, then walks its series by index, writing for each one a cx:data
 * cache (through data) and a plot-area series that points at that cache by the same index. text,
 * layoutOf and sideOf turn the definition's strings, type and legend position into schema objects.
 * The title, the legend and the category dimension appear only when the definition supplies them.
 */
package com.seltario.chartex.create;

import com.seltario.chartex.ChartEx;

import java.util.List;

import org.docx4j.com.microsoft.schemas.office.drawing.x2014.chartex.CTChart;
import org.docx4j.com.microsoft.schemas.office.drawing.x2014.chartex.CTChartData;
import org.docx4j.com.microsoft.schemas.office.drawing.x2014.chartex.CTChartSpace;
import org.docx4j.com.microsoft.schemas.office.drawing.x2014.chartex.CTChartTitle;
import org.docx4j.com.microsoft.schemas.office.drawing.x2014.chartex.CTData;
import org.docx4j.com.microsoft.schemas.office.drawing.x2014.chartex.CTDataId;
import org.docx4j.com.microsoft.schemas.office.drawing.x2014.chartex.CTLegend;
import org.docx4j.com.microsoft.schemas.office.drawing.x2014.chartex.CTNumericDimension;
import org.docx4j.com.microsoft.schemas.office.drawing.x2014.chartex.CTNumericLevel;
import org.docx4j.com.microsoft.schemas.office.drawing.x2014.chartex.CTNumericValue;
import org.docx4j.com.microsoft.schemas.office.drawing.x2014.chartex.CTPlotArea;
import org.docx4j.com.microsoft.schemas.office.drawing.x2014.chartex.CTPlotAreaRegion;
import org.docx4j.com.microsoft.schemas.office.drawing.x2014.chartex.CTSeries;
import org.docx4j.com.microsoft.schemas.office.drawing.x2014.chartex.CTSeriesLayoutProperties;
import org.docx4j.com.microsoft.schemas.office.drawing.x2014.chartex.CTStringDimension;
import org.docx4j.com.microsoft.schemas.office.drawing.x2014.chartex.CTStringLevel;
import org.docx4j.com.microsoft.schemas.office.drawing.x2014.chartex.CTStringValue;
import org.docx4j.com.microsoft.schemas.office.drawing.x2014.chartex.CTSubtotalIndex;
import org.docx4j.com.microsoft.schemas.office.drawing.x2014.chartex.CTSubtotals;
import org.docx4j.com.microsoft.schemas.office.drawing.x2014.chartex.CTText;
import org.docx4j.com.microsoft.schemas.office.drawing.x2014.chartex.CTTextData;
import org.docx4j.com.microsoft.schemas.office.drawing.x2014.chartex.ObjectFactory;
import org.docx4j.com.microsoft.schemas.office.drawing.x2014.chartex.STNumericDimensionType;
import org.docx4j.com.microsoft.schemas.office.drawing.x2014.chartex.STSeriesLayout;
import org.docx4j.com.microsoft.schemas.office.drawing.x2014.chartex.STSidePos;
import org.docx4j.com.microsoft.schemas.office.drawing.x2014.chartex.STStringDimensionType;
import org.docx4j.model.chart.LegendPosition;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.parts.DrawingML.ChartExSpacePart;

/**
 * Creates a chartex part from a {@link ChartExDefinition}.
 */
public final class ChartExCreator {

	/**
	 * Shared factory for the JAXBElement wrappers that category levels, numeric levels and text
	 * values need inside their mixed content lists.
	 */
	private static final ObjectFactory FACTORY = new ObjectFactory();

	/**
	 * Holds only static helpers, so it is never instantiated.
	 */
	private ChartExCreator() {
	}

	/**
	 * Returns a new chartex part whose chart space holds the definition: one
	 * series per series of the definition, its name, categories and values in
	 * the part's data cache (a Pareto chart adds its Pareto line), the title
	 * and the legend where they are set, and a waterfall's subtotals.
	 *
	 * @throws IllegalArgumentException
	 *             where the definition is incomplete or doesn't suit its type
	 */
	public static ChartExSpacePart<CTChartSpace> create(ChartExDefinition definition) throws InvalidFormatException {
		ChartEx.checkLicense();
		// Validation runs before any schema object is built, so an unsuitable definition fails
		// without producing a partial part.
		definition.validate();

		CTChartData chartData = new CTChartData();
		CTPlotAreaRegion region = new CTPlotAreaRegion();
		List<ChartExDefinition.Series> series = definition.getSeries();
		// The index i ties together the cache id, the series' data id and the series' position in
		// the region: the series at index 2 reads cache 2.
		for (int i = 0; i < series.size(); i++) {
			chartData.getData().add(data(definition, i, series.get(i).getValues()));

			CTSeries s = new CTSeries();
			s.setLayoutId(layoutOf(definition.getType()));
			// A series without a name gets no tx element at all, rather than an empty one.
			if (series.get(i).getName() != null)
				s.setTx(text(series.get(i).getName()));
			CTDataId dataId = new CTDataId();
			dataId.setVal(i);
			s.setDataId(dataId);
			// Subtotals apply only to a waterfall whose settings list them, and every series
			// receives the same point indexes: subtotals [2, 5] mark points 2 and 5 of each
			// series.
			if (definition.getType() == ChartExType.WATERFALL && definition.getSettings() != null
					&& definition.getSettings().getSubtotals() != null) {
				CTSubtotals subtotals = new CTSubtotals();
				for (int point : definition.getSettings().getSubtotals()) {
					CTSubtotalIndex idx = new CTSubtotalIndex();
					idx.setVal(point);
					subtotals.getIdx().add(idx);
				}
				// Layout properties are created only when there are subtotals, so other series
				// carry none.
				s.setLayoutPr(new CTSeriesLayoutProperties());
				s.getLayoutPr().setSubtotals(subtotals);
			}
			region.getSeries().add(s);
		}
		if (definition.getType() == ChartExType.PARETO) {
			// the line over the histogram, drawn from its owner's bins
			CTSeries line = new CTSeries();
			line.setLayoutId(STSeriesLayout.PARETO_LINE);
			// Owner index 0 is the first series added to the region, the histogram columns. The
			// line has no data id of its own, and it is added after every data series.
			line.setOwnerIdx(0L);
			region.getSeries().add(line);
		}

		CTChart chart = new CTChart();
		chart.setPlotArea(new CTPlotArea());
		chart.getPlotArea().setPlotAreaRegion(region);
		// The title and the legend stay absent when the definition leaves them null.
		if (definition.getTitle() != null) {
			chart.setTitle(new CTChartTitle());
			chart.getTitle().setTx(text(definition.getTitle()));
		}
		if (definition.getLegend() != null) {
			chart.setLegend(new CTLegend());
			chart.getLegend().setPos(sideOf(definition.getLegend()));
		}

		CTChartSpace space = new CTChartSpace();
		space.setChartData(chartData);
		space.setChart(chart);
		ChartExSpacePart<CTChartSpace> part = new ChartExSpacePart<>();
		// The part is returned unattached; nothing here adds it to a package.
		part.setJaxbElement(space);
		return part;
	}

	/**
	 * The cache of one series: the categories, one level per category level,
	 * innermost first, and the values, with no point where a value is missing.
	 */
	private static CTData data(ChartExDefinition definition, int id, List<Double> values) {
		CTData data = new CTData();
		data.setId(id);
		// Each level's ptCount uses the definition's point count, not the length of this series'
		// values, so all series declare the same count.
		int points = definition.getPointCount();

		if (!definition.getCategories().isEmpty()) {
			CTStringDimension categories = new CTStringDimension();
			categories.setType(STStringDimensionType.CAT);
			// Levels are written from the last path element to the first, so the innermost label
			// comes first. With two levels and the path ["Fruit", "Apple"], the first level holds
			// "Apple" and the second "Fruit". Headers are picked by the same index l.
			for (int l = definition.getLevels() - 1; l >= 0; l--) {
				CTStringLevel level = new CTStringLevel();
				level.setPtCount(points);
				if (l < definition.getCategoriesHeaders().size())
					level.setName(definition.getCategoriesHeaders().get(l));
				for (int i = 0; i < points; i++) {
					List<String> path = definition.getCategories().get(i);
					// A path shorter than the level count, or a null label, leaves no pt at that
					// index, while ptCount still counts the point, so it reads as a gap.
					if (l < path.size() && path.get(l) != null) {
						CTStringValue pt = new CTStringValue();
						pt.setIdx(i);
						pt.setValue(path.get(l));
						level.getPt().add(pt);
					}
				}
				categories.getContent().add(FACTORY.createCTStringDimensionLvl(level));
			}
			data.getNumDimOrStrDim().add(categories);
		}

		CTNumericDimension numbers = new CTNumericDimension();
		// Hierarchy types (treemap, sunburst) store their values as a size dimension, and all
		// other types as val.
		numbers.setType(definition.getType().isHierarchy() ? STNumericDimensionType.SIZE : STNumericDimensionType.VAL);
		CTNumericLevel level = new CTNumericLevel();
		level.setPtCount(points);
		level.setFormatCode("General");
		// Indexes follow list positions, so a null leaves a hole: the values [4, null, 7] produce
		// pts 0 and 2 only.
		for (int i = 0; i < values.size(); i++) {
			if (values.get(i) != null) {
				CTNumericValue pt = new CTNumericValue();
				pt.setIdx(i);
				pt.setValue(values.get(i));
				level.getPt().add(pt);
			}
		}
		numbers.getContent().add(FACTORY.createCTNumericDimensionLvl(level));
		data.getNumDimOrStrDim().add(numbers);
		return data;
	}

	/**
	 * Wraps a literal string as the v child of a new text element; used for series names and the
	 * chart title.
	 */
	private static CTText text(String value) {
		CTText text = new CTText();
		text.setTxData(new CTTextData());
		text.getTxData().getContent().add(FACTORY.createCTTextDataV(value));
		return text;
	}

	/**
	 * Only the types with a layout of their own are listed; the rest share the default.
	 */
	private static STSeriesLayout layoutOf(ChartExType type) {
		switch (type) {
		case WATERFALL:
			return STSeriesLayout.WATERFALL;
		case FUNNEL:
			return STSeriesLayout.FUNNEL;
		case BOX_WHISKER:
			return STSeriesLayout.BOX_WHISKER;
		case TREEMAP:
			return STSeriesLayout.TREEMAP;
		case SUNBURST:
			return STSeriesLayout.SUNBURST;
		default:
			// a histogram, and the columns of a Pareto chart
			return STSeriesLayout.CLUSTERED_COLUMN;
		}
	}

	/**
	 * LEFT, RIGHT and BOTTOM map to their sides, and every other position, TOP included, becomes
	 * top.
	 */
	private static STSidePos sideOf(LegendPosition position) {
		switch (position) {
		case LEFT:
			return STSidePos.L;
		case RIGHT:
			return STSidePos.R;
		case BOTTOM:
			return STSidePos.B;
		default:
			return STSidePos.T;
		}
	}
}
