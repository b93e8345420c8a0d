/*
 * Stand-in for the chart finder of docx4j's chart output, which no served docx4j has.
 * A plain host: it finds the chartex charts that a WordprocessingML document's body or a
 * PresentationML package's slides, layouts and masters show.
 */
package org.docx4j.model.chart;

import java.util.ArrayList;
import java.util.List;

import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.com.microsoft.schemas.office.drawing.x2014.chartex.CTRelId;
import org.docx4j.dml.Graphic;
import org.docx4j.dml.wordprocessingDrawing.Anchor;
import org.docx4j.dml.wordprocessingDrawing.Inline;
import org.docx4j.mce.AlternateContent;
import org.docx4j.openpackaging.packages.OpcPackage;
import org.docx4j.openpackaging.packages.PresentationMLPackage;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.DrawingML.ChartExSpacePart;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PresentationML.SlideLayoutPart;
import org.docx4j.openpackaging.parts.PresentationML.SlideMasterPart;
import org.docx4j.openpackaging.parts.PresentationML.SlidePart;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.wml.Drawing;
import org.pptx4j.pml.CTGraphicalObjectFrame;
import org.pptx4j.pml.GroupShape;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Finds the charts a package shows.
 */
public final class Charts {

	private static final String RELATIONSHIPS_NS = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";

	private static final String CHARTEX_NS = "http://schemas.microsoft.com/office/drawing/2014/chartex";

	private Charts() {
	}

	/**
	 * @return the chartex charts shown in the body of a WordprocessingML
	 *         package, in document order, or in the slides, layouts and masters
	 *         of a PresentationML package; none for other packages
	 */
	public static List<ChartRef> in(OpcPackage pkg) {
		List<ChartRef> refs = new ArrayList<>();
		if (pkg instanceof WordprocessingMLPackage) {
			MainDocumentPart host = ((WordprocessingMLPackage) pkg).getMainDocumentPart();
			new TraversalUtil(host.getContent(), new TraversalUtil.CallbackImpl() {
				@Override
				public List<Object> apply(Object o) {
					if (o instanceof Drawing) {
						addDrawing(refs, host, (Drawing) o, false);
					} else if (o instanceof AlternateContent.Choice) {
						for (Object item : ((AlternateContent.Choice) o).getAny()) {
							if (XmlUtils.unwrap(item) instanceof Drawing) {
								addDrawing(refs, host, (Drawing) XmlUtils.unwrap(item), true);
							}
						}
					}
					return null;
				}

				@Override
				public boolean shouldTraverse(Object o) {
					// a choice's drawings are taken above
					return !(o instanceof AlternateContent.Choice);
				}
			});
		} else if (pkg instanceof PresentationMLPackage) {
			for (Part host : pkg.getParts().getParts().values()) {
				if (host instanceof SlidePart) {
					addShapes(refs, host, ((SlidePart) host).getJaxbElement().getCSld().getSpTree()
							.getSpOrGrpSpOrGraphicFrame(), false);
				} else if (host instanceof SlideLayoutPart) {
					addShapes(refs, host, ((SlideLayoutPart) host).getJaxbElement().getCSld().getSpTree()
							.getSpOrGrpSpOrGraphicFrame(), false);
				} else if (host instanceof SlideMasterPart) {
					addShapes(refs, host, ((SlideMasterPart) host).getJaxbElement().getCSld().getSpTree()
							.getSpOrGrpSpOrGraphicFrame(), false);
				}
			}
		}
		return refs;
	}

	private static void addDrawing(List<ChartRef> refs, Part host, Drawing drawing, boolean inChoice) {
		for (Object ai : drawing.getAnchorOrInline()) {
			Object anchor = XmlUtils.unwrap(ai);
			Graphic graphic = anchor instanceof Inline ? ((Inline) anchor).getGraphic()
					: anchor instanceof Anchor ? ((Anchor) anchor).getGraphic() : null;
			if (graphic != null && graphic.getGraphicData() != null) {
				addRef(refs, host, anchor, graphic.getGraphicData().getAny(), inChoice);
			}
		}
	}

	/**
	 * Adds the charts of a slide's shapes. A graphic frame in a choice is read
	 * from a file as a DOM element.
	 */
	private static void addShapes(List<ChartRef> refs, Part host, List<Object> shapes, boolean inChoice) {
		for (Object shape : shapes) {
			Object o = XmlUtils.unwrap(shape);
			if (o instanceof CTGraphicalObjectFrame) {
				Graphic graphic = ((CTGraphicalObjectFrame) o).getGraphic();
				if (graphic != null && graphic.getGraphicData() != null) {
					addRef(refs, host, o, graphic.getGraphicData().getAny(), inChoice);
				}
			} else if (o instanceof GroupShape) {
				addShapes(refs, host, ((GroupShape) o).getSpOrGrpSpOrGraphicFrame(), inChoice);
			} else if (o instanceof AlternateContent) {
				for (AlternateContent.Choice choice : ((AlternateContent) o).getChoice()) {
					addShapes(refs, host, choice.getAny(), true);
				}
			} else if (o instanceof Element) {
				addRef(refs, host, o, List.of(o), inChoice);
			}
		}
	}

	private static void addRef(List<ChartRef> refs, Part host, Object anchor, List<Object> graphicContent,
			boolean inChoice) {
		for (Object o : graphicContent) {
			String relId = relId(XmlUtils.unwrap(o));
			Part target = relId == null || relId.isEmpty() || host.getRelationshipsPart() == null ? null
					: host.getRelationshipsPart().getPart(relId);
			if (target instanceof ChartExSpacePart) {
				refs.add(new ChartRef(host, target, anchor, host.getPartName().getName() + "#" + relId, inChoice));
			}
		}
	}

	/** @return the relationship id of a cx:chart, or of the first one inside a DOM element */
	private static String relId(Object o) {
		if (o instanceof CTRelId) {
			return ((CTRelId) o).getId();
		}
		if (!(o instanceof Element)) {
			return null;
		}
		String relId = ((Element) o).getAttributeNS(RELATIONSHIPS_NS, "id");
		NodeList charts = ((Element) o).getElementsByTagNameNS(CHARTEX_NS, "chart");
		return !relId.isEmpty() || charts.getLength() == 0 ? relId
				: ((Element) charts.item(0)).getAttributeNS(RELATIONSHIPS_NS, "id");
	}
}
