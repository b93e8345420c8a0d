/*
 * Checks that Charts.in finds a chartex chart placed inside an mc:AlternateContent choice, both in
 * a Word body and on a PowerPoint slide. Each test adds a chart part through a relationship and
 * inserts markup whose cx:chart r:id names that relationship. It then saves and reloads the
 * package through a byte stream before searching, so the search runs on parsed parts rather than
 * on the objects built here.
 */
package com.seltario.chartex.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import org.docx4j.XmlUtils;
import org.docx4j.com.microsoft.schemas.office.drawing.x2014.chartex.CTChartSpace;
import org.docx4j.model.chart.ChartRef;
import org.docx4j.model.chart.Charts;
import org.docx4j.openpackaging.packages.OpcPackage;
import org.docx4j.openpackaging.packages.PresentationMLPackage;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.DrawingML.ChartExSpacePart;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.PresentationML.SlideLayoutPart;
import org.docx4j.openpackaging.parts.PresentationML.SlidePart;
import org.junit.jupiter.api.Test;

/** The chart host finds the charts that {@link ChartImageEmbedder} redraws. */
class ChartsTest {

    /**
     * Declares every prefix the fragments use, the Word ones and the slide ones, so one constant
     * serves both tests; appending it to a fragment's root element lets unmarshalString resolve
     * the prefixes.
     */
    private static final String NAMESPACES = " xmlns:mc=\"http://schemas.openxmlformats.org/markup-compatibility/2006\""
            + " xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\""
            + " xmlns:wp=\"http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing\""
            + " xmlns:p=\"http://schemas.openxmlformats.org/presentationml/2006/main\""
            + " xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\""
            + " xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\""
            + " xmlns:cx=\"http://schemas.microsoft.com/office/drawing/2014/chartex\"";

    private static String graphic(String relId) {
        // The graphicData uri is the chartex namespace, and cx:chart's r:id must be an id that the
        // host part's relationships hold, or the chart part cannot be reached from the markup.
        return "<a:graphic><a:graphicData uri=\"http://schemas.microsoft.com/office/drawing/2014/chartex\">"
                + "<cx:chart r:id=\"" + relId + "\"/></a:graphicData></a:graphic>";
    }

    private static ChartExSpacePart<CTChartSpace> chartPart(String name) throws Exception {
        ChartExSpacePart<CTChartSpace> part = new ChartExSpacePart<>(new PartName(name));
        // An empty chart space gives the part content to marshal when the package is saved.
        part.setJaxbElement(new CTChartSpace());
        return part;
    }

    private static OpcPackage reload(OpcPackage pkg) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        pkg.save(out);
        return OpcPackage.load(new ByteArrayInputStream(out.toByteArray()));
    }

    @Test
    void findsAChartInAWordAlternateContentAfterReload() throws Exception {
        WordprocessingMLPackage docx = WordprocessingMLPackage.createPackage();
        // addTargetPart returns the new relationship, and its id is what the inline graphic names.
        String relId = docx.getMainDocumentPart().addTargetPart(chartPart("/word/charts/chartEx1.xml")).getId();
        // The drawing sits in mc:Choice with Requires cx1 and an empty Fallback, which is why the
        // found reference reports isInChoice.
        docx.getMainDocumentPart().getContent().add(XmlUtils.unmarshalString("<w:p" + NAMESPACES + "><w:r>"
                + "<mc:AlternateContent><mc:Choice Requires=\"cx1\"><w:drawing><wp:inline>"
                + "<wp:extent cx=\"2540000\" cy=\"1270000\"/><wp:docPr id=\"1\" name=\"Chart 1\"/>" + graphic(relId)
                + "</wp:inline></w:drawing></mc:Choice><mc:Fallback/></mc:AlternateContent></w:r></w:p>"));

        List<ChartRef> refs = Charts.in(reload(docx));

        assertEquals(1, refs.size());
        assertEquals("/word/charts/chartEx1.xml", refs.get(0).getChartPart().getPartName().getName());
        assertTrue(refs.get(0).isInChoice());
    }

    @Test
    void findsAChartOnAPresentationSlideAfterReload() throws Exception {
        PresentationMLPackage pptx = PresentationMLPackage.createPackage();
        // This relies on createPackage having made /ppt/slideLayouts/slideLayout1.xml; the lookup
        // returns a plain Part, hence the cast.
        SlidePart slide = PresentationMLPackage.createSlidePart(pptx.getMainPresentationPart(),
                (SlideLayoutPart) pptx.getParts().get(new PartName("/ppt/slideLayouts/slideLayout1.xml")),
                new PartName("/ppt/slides/slide1.xml"));
        String relId = slide.addTargetPart(chartPart("/ppt/charts/chartEx1.xml")).getId();
        slide.getJaxbElement().getCSld().getSpTree().getSpOrGrpSpOrGraphicFrame()
                .add(XmlUtils.unmarshalString("<mc:AlternateContent" + NAMESPACES + "><mc:Choice Requires=\"cx1\">"
                        + "<p:graphicFrame><p:nvGraphicFramePr><p:cNvPr id=\"4\" name=\"Chart 3\"/><p:cNvGraphicFramePr/>"
                        + "<p:nvPr/></p:nvGraphicFramePr><p:xfrm/>" + graphic(relId)
                        + "</p:graphicFrame></mc:Choice></mc:AlternateContent>"));

        OpcPackage reloaded = reload(pptx);
        List<ChartRef> refs = Charts.in(reloaded);

        assertEquals(1, refs.size());
        // assertSame checks identity: the host must be the slide part instance of the reloaded
        // package, not one that is merely equal by name, nor the part built before saving.
        assertSame(reloaded.getParts().get(new PartName("/ppt/slides/slide1.xml")), refs.get(0).getHost());
        assertEquals("/ppt/charts/chartEx1.xml", refs.get(0).getChartPart().getPartName().getName());
        assertTrue(refs.get(0).isInChoice());
    }
}
