/*
 * Stand-in for docx4j's table cell context, which no served docx4j has.
 */
package org.docx4j.model.table;

import org.docx4j.wml.Style;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.Tc;

/**
 * The table cell a paragraph stands in, with the table's effective style.
 */
public final class CellContext {

	private final Tbl table;
	private final Tc cell;
	private final Style tableStyle;

	CellContext(Tbl table, Tc cell, Style tableStyle) {
		this.table = table;
		this.cell = cell;
		this.tableStyle = tableStyle;
	}

	/** @return the table's effective style, or null where it has none */
	public Style getTableStyle() {
		return tableStyle;
	}
}
