/*
 * Stand-in for the legend position of docx4j's chart output, which no served docx4j has.
 */
package org.docx4j.model.chart;

/**
 * Where a chart's legend stands.
 */
public enum LegendPosition {
	TOP, BOTTOM, LEFT, RIGHT, TOP_RIGHT
}
