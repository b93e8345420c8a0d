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

	/** @param simplified what is drawn simplified; not kept, as no caller reads it */
	public ChartRenderCheck(List<String> refused, List<String> simplified) {
		this.refused = Collections.unmodifiableList(refused);
	}

	/** @return whether the chart is drawn: nothing was refused */
	public boolean isDrawn() {
		return refused.isEmpty();
	}
}
