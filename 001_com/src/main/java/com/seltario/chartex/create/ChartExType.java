package com.seltario.chartex.create;

/**
 * The kinds of chartex chart a {@link ChartExDefinition} can define.
 */
public enum ChartExType {

	WATERFALL(false, true, false),
	FUNNEL(true, true, false),
	HISTOGRAM(false, false, false),
	PARETO(false, false, false),
	BOX_WHISKER(true, false, false),
	TREEMAP(false, true, true),
	SUNBURST(false, true, true);

	private final boolean severalSeries;
	private final boolean categories;
	private final boolean hierarchy;

	ChartExType(boolean severalSeries, boolean categories, boolean hierarchy) {
		this.severalSeries = severalSeries;
		this.categories = categories;
		this.hierarchy = hierarchy;
	}

	/**
	 * Returns true if a chart of this kind can show more than one series.
	 */
	public boolean hasSeveralSeries() {
		return severalSeries;
	}

	/**
	 * Returns true if a chart of this kind can't be drawn without categories.
	 */
	public boolean needsCategories() {
		return categories;
	}

	/**
	 * Returns true if the categories of this kind may have several levels.
	 */
	public boolean isHierarchy() {
		return hierarchy;
	}
}
