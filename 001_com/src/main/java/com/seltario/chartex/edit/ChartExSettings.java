package com.seltario.chartex.edit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Settings of a chart beyond its data.
 */
public final class ChartExSettings {

	private final List<Integer> subtotals;

	/**
	 * @param subtotals the indexes of the waterfall points that are subtotals, or null for none
	 */
	public ChartExSettings(List<Integer> subtotals) {
		this.subtotals = subtotals == null ? null : Collections.unmodifiableList(new ArrayList<>(subtotals));
	}

	/**
	 * Returns the indexes of the waterfall points shown as subtotals, or null for none.
	 */
	public Iterable<Integer> getSubtotals() {
		return subtotals;
	}
}
