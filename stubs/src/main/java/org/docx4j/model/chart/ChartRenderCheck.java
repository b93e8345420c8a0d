/*
 * Stand-in for the chart check result of docx4j's chart output, which no served docx4j has.
 */
package org.docx4j.model.chart;

import java.util.Collections;
import java.util.List;

/**
 * What a renderer refuses to draw of a chart, and what it draws simplified.
 */
public final class ChartRenderCheck {

	private final List<String> refused;
	private final List<String> simplified;

	public ChartRenderCheck(List<String> refused, List<String> simplified) {
		this.refused = Collections.unmodifiableList(refused);
		this.simplified = Collections.unmodifiableList(simplified);
	}

	/** @return whether the chart is drawn: nothing was refused */
	public boolean isDrawn() {
		return refused.isEmpty();
	}
}
