/*
 * Stand-in for docx4j's table-aware property resolution, which no served docx4j has.
 * A plain version: the table style's own pPr and rPr stand beneath a paragraph's
 * effective properties (docx4j 11.5.13's PropertyResolver) in a table cell.
 */
package org.docx4j.model.table;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.WeakHashMap;

import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.model.PropertyResolver;
import org.docx4j.model.styles.StyleUtil;
import org.docx4j.openpackaging.exceptions.CyclicStylesException;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.DocumentSettingsPart;
import org.docx4j.wml.CTCompat;
import org.docx4j.wml.CTCompatSetting;
import org.docx4j.wml.CTSettings;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.RPr;
import org.docx4j.wml.Style;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.Tc;

/**
 * A traversal callback that tracks the table and cell it walks through, and
 * resolves the effective properties of paragraphs and runs in a cell.
 */
public abstract class TableContextTracker extends TraversalUtil.CallbackImpl {

	/** The compatibility setting that makes a table style's size and justification win. */
	private static final String SIZE_JC_EXCEPTION = "overrideTableStyleFontSizeAndJustification";

	/** Whether each resolver made by {@link #propertyResolver} has the size/jc exception. */
	private static final Map<PropertyResolver, Boolean> EXCEPTIONS = new WeakHashMap<>();

	private final PropertyResolver resolver;
	private final Deque<Tbl> tables = new ArrayDeque<>();
	private final Deque<Tc> cells = new ArrayDeque<>();

	public TableContextTracker(PropertyResolver resolver) {
		this.resolver = resolver;
	}

	/**
	 * @return a property resolver for the document that remembers its
	 *         compatibility settings, for {@link #appliesTableStyleSizeJcException()}
	 */
	public static PropertyResolver propertyResolver(WordprocessingMLPackage pkg) throws Docx4JException {
		PropertyResolver resolver = new PropertyResolver(pkg);
		boolean exception = false;
		DocumentSettingsPart settingsPart = pkg.getMainDocumentPart().getDocumentSettingsPart();
		CTSettings settings = settingsPart == null ? null : settingsPart.getJaxbElement();
		CTCompat compat = settings == null ? null : settings.getCompat();
		if (compat != null) {
			for (CTCompatSetting setting : compat.getCompatSetting()) {
				if (SIZE_JC_EXCEPTION.equals(setting.getName())) {
					exception = "1".equals(setting.getVal()) || "true".equals(setting.getVal());
				}
			}
		}
		synchronized (EXCEPTIONS) {
			EXCEPTIONS.put(resolver, exception);
		}
		return resolver;
	}

	public PropertyResolver getPropertyResolver() {
		return resolver;
	}

	/**
	 * @return whether the document's compatibility settings let a table style's
	 *         font size and justification win over the default paragraph style
	 */
	public boolean appliesTableStyleSizeJcException() {
		synchronized (EXCEPTIONS) {
			return EXCEPTIONS.getOrDefault(resolver, false);
		}
	}

	@Override
	public void walkJAXBElements(Object parent) {
		Object o = XmlUtils.unwrap(parent);
		if (o instanceof Tbl) {
			tables.push((Tbl) o);
		} else if (o instanceof Tc) {
			cells.push((Tc) o);
		}
		try {
			super.walkJAXBElements(parent);
		} finally {
			if (o instanceof Tbl) {
				tables.pop();
			} else if (o instanceof Tc) {
				cells.pop();
			}
		}
	}

	/** @return the cell the paragraph being walked stands in, or null outside a table */
	protected CellContext cellContext(P p) {
		if (cells.isEmpty() || tables.isEmpty()) {
			return null;
		}
		Tbl table = tables.peek();
		Style style = resolver == null || table.getTblPr() == null ? null : resolver.getEffectiveTableStyle(table.getTblPr());
		return new CellContext(style);
	}

	/** @return the paragraph's effective properties in the cell */
	public PPr getEffectivePPr(PPr pPr, CellContext cell) throws CyclicStylesException {
		PPr effective = resolver.getEffectivePPr(pPr);
		Style style = cell.getTableStyle();
		if (style == null || style.getPPr() == null) {
			return effective;
		}
		return StyleUtil.apply(effective, XmlUtils.deepCopy(style.getPPr()));
	}

	/** @return the run's effective properties in the cell */
	public RPr getEffectiveRPr(RPr rPr, PPr pPr, CellContext cell) throws CyclicStylesException {
		RPr effective = resolver.getEffectiveRPr(rPr, pPr);
		Style style = cell.getTableStyle();
		if (style == null || style.getRPr() == null) {
			return effective;
		}
		return StyleUtil.apply(effective, XmlUtils.deepCopy(style.getRPr()));
	}

	/** @return the effective properties of the paragraph mark in the cell */
	public RPr getEffectiveParagraphMarkRPr(PPr pPr, CellContext cell) throws CyclicStylesException {
		RPr effective = getEffectiveRPr(null, pPr, cell);
		return pPr == null || pPr.getRPr() == null ? effective : StyleUtil.apply(pPr.getRPr(), effective);
	}
}
