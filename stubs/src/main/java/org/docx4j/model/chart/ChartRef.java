/*
 * Stand-in for a chart reference of docx4j's chart output, which no served docx4j has.
 */
package org.docx4j.model.chart;

import org.docx4j.openpackaging.parts.Part;

/**
 * A place in a host part (a document, sheet drawing or slide) that shows a chart part.
 */
public final class ChartRef {

	private final Part host;
	private final Part chartPart;
	private final Object anchor;
	private final String name;
	private final boolean inChoice;

	ChartRef(Part host, Part chartPart, Object anchor, String name, boolean inChoice) {
		this.host = host;
		this.chartPart = chartPart;
		this.anchor = anchor;
		this.name = name;
		this.inChoice = inChoice;
	}

	/** @return the part whose content shows the chart */
	public Part getHost() {
		return host;
	}

	public Part getChartPart() {
		return chartPart;
	}

	/** @return the graphic data in the host that refers to the chart part */
	public Object getAnchor() {
		return anchor;
	}

	/** @return the chart's name: the host's part name and the relationship id */
	public String getName() {
		return name;
	}

	/** @return whether the reference stands in an mc:Choice, beside a fallback picture */
	public boolean isInChoice() {
		return inChoice;
	}
}
