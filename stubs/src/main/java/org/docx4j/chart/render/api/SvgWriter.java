/*
 * Stand-in for the SVG output of docx4j's chart output, which no served docx4j has.
 * Hands the drawing to Batik's SVGGraphics2D.
 */
package org.docx4j.chart.render.api;

import org.apache.batik.dom.GenericDOMImplementation;
import org.apache.batik.svggen.SVGGraphics2D;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes a drawing as an SVG document.
 */
public final class SvgWriter {

	private static final String SVG_NS = "http://www.w3.org/2000/svg";

	private SvgWriter() {
	}

	/** @return an SVG document of the drawing, sized in points */
	public static Document toSvg(Drawing drawing) {
		Document document = GenericDOMImplementation.getDOMImplementation().createDocument(SVG_NS, "svg", null);
		SVGGraphics2D g = new SVGGraphics2D(document);
		drawing.paint(g, false);
		Element root = g.getRoot(document.getDocumentElement());
		root.setAttributeNS(null, "width", drawing.getWidth() + "pt");
		root.setAttributeNS(null, "height", drawing.getHeight() + "pt");
		root.setAttributeNS(null, "viewBox", "0 0 " + drawing.getWidth() + " " + drawing.getHeight());
		g.dispose();
		return document;
	}
}
