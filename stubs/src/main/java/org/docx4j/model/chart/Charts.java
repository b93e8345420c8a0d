/*
 * Stand-in for the chart finder of docx4j's chart output, which no served docx4j has.
 * A plain host: it finds the chartex charts that a WordprocessingML document's body shows.
 */
package org.docx4j.model.chart;

import java.util.ArrayList;
import java.util.List;

import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.dml.Graphic;
import org.docx4j.dml.wordprocessingDrawing.Anchor;
import org.docx4j.dml.wordprocessingDrawing.Inline;
import org.docx4j.mce.AlternateContent;
import org.docx4j.openpackaging.packages.OpcPackage;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.DrawingML.ChartExSpacePart;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.wml.Drawing;
import org.jvnet.jaxb2_commons.ppp.Child;
import org.w3c.dom.Element;

/**
 * Finds the charts a package shows.
 */
public final class Charts {

	private static final String RELATIONSHIPS_NS = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";

	private Charts() {
	}

	/**
	 * @return the chartex charts shown in the body of a WordprocessingML
	 *         package, in document order; none for other packages
	 */
	public static List<ChartRef> in(OpcPackage pkg) {
		List<ChartRef> refs = new ArrayList<>();
		if (!(pkg instanceof WordprocessingMLPackage)) {
			return refs;
		}
		MainDocumentPart host = ((WordprocessingMLPackage) pkg).getMainDocumentPart();
		new TraversalUtil(host.getContent(), new TraversalUtil.CallbackImpl() {
			@Override
			public List<Object> apply(Object o) {
				if (o instanceof Drawing) {
					for (Object ai : ((Drawing) o).getAnchorOrInline()) {
						Object anchor = XmlUtils.unwrap(ai);
						Graphic graphic = anchor instanceof Inline ? ((Inline) anchor).getGraphic()
								: anchor instanceof Anchor ? ((Anchor) anchor).getGraphic() : null;
						if (graphic != null && graphic.getGraphicData() != null) {
							addRef(refs, host, anchor, graphic.getGraphicData().getAny());
						}
					}
				}
				return null;
			}
		});
		return refs;
	}

	private static void addRef(List<ChartRef> refs, Part host, Object anchor, List<Object> graphicContent) {
		for (Object o : graphicContent) {
			if (!(o instanceof Element)) {
				continue;
			}
			String relId = ((Element) o).getAttributeNS(RELATIONSHIPS_NS, "id");
			Part target = relId.isEmpty() || host.getRelationshipsPart() == null ? null
					: host.getRelationshipsPart().getPart(relId);
			if (target instanceof ChartExSpacePart) {
				refs.add(new ChartRef(host, target, anchor, host.getPartName().getName() + "#" + relId,
						isInChoice(anchor)));
			}
		}
	}

	private static boolean isInChoice(Object o) {
		for (Object cursor = o; cursor instanceof Child; cursor = ((Child) cursor).getParent()) {
			if (cursor instanceof AlternateContent.Choice) {
				return true;
			}
		}
		return false;
	}
}
