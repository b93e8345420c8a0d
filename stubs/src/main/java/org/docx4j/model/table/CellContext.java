/*
 * Stand-in for docx4j's table cell context, which no served docx4j has.
 */
package org.docx4j.model.table;

import org.docx4j.wml.Style;

/**
 * What a paragraph in a table cell takes from its table: the table's effective style.
 */
public final class CellContext {

	private final Style tableStyle;

	CellContext(Style tableStyle) {
		this.tableStyle = tableStyle;
	}

	/** @return the table's effective style, or null where it has none */
	public Style getTableStyle() {
		return tableStyle;
	}
}
