/*
 * For a chart-extension part held in a non-spreadsheet package, finds each reference to that part
 * placed inside an AlternateContent Choice. It locates the picture in the sibling Fallback and
 * resolves its relationship id to a binary part on the host. It then overwrites that part's bytes
 * with a PNG rendering of the chart. findChartAlternateContent either walks the anchor's JAXB
 * parent chain or searches a slide's shape tree, and findImageEmbedId reads the blip id from
 * WordprocessingML, PresentationML or raw DOM content. Every string lookup reads lookupStrings,
 * which the static initializer fills when the class loads.
 */
package com.seltario.chartex.edit;

import java.util.List;

import org.docx4j.XmlUtils;
import org.docx4j.dml.Graphic;
import org.docx4j.dml.wordprocessingDrawing.Anchor;
import org.docx4j.dml.wordprocessingDrawing.Inline;
import org.docx4j.mce.AlternateContent;
import org.docx4j.model.chart.ChartImages;
import org.docx4j.model.chart.ChartRef;
import org.docx4j.model.chart.Charts;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.OpcPackage;
import org.docx4j.openpackaging.packages.SpreadsheetMLPackage;
import org.docx4j.openpackaging.parts.DrawingML.ChartExSpacePart;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PresentationML.SlideLayoutPart;
import org.docx4j.openpackaging.parts.PresentationML.SlideMasterPart;
import org.docx4j.openpackaging.parts.PresentationML.SlidePart;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.wml.Drawing;
import org.jvnet.jaxb2_commons.ppp.Child;
import org.pptx4j.pml.GroupShape;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class ChartImageEmbedder {

    private static final Logger LOG = LoggerFactory.getLogger(ChartImageEmbedder.class);

    /**
     * Static utility: the private constructor blocks instantiation.
     */
    private ChartImageEmbedder() {}

    /**
     * Returns how many fallback images were rewritten, counting at most one per matching
     * reference; a reference is skipped whenever any lookup along the way comes back empty.
     */
    public static int embedChartImages(ChartExSpacePart part) throws Docx4JException {
        // Spreadsheet packages (and parts without a package) are left untouched.
        OpcPackage pkg = part.getPackage();
        if (pkg == null || pkg instanceof SpreadsheetMLPackage) {
            return 0;
        }
        int replaced = 0;
        for (ChartRef ref : Charts.in(pkg)) {
            // References are matched to this part by identity, and only a Choice placement has a
            // Fallback to rewrite.
            if (ref.getChartPart() != part || !ref.isInChoice()) continue;
            AlternateContent ac = findChartAlternateContent(ref);
            if (ac == null || ac.getFallback() == null) continue;
            String imageRid = null;
            // The first Fallback child that yields an embed id wins; any later pictures are
            // ignored.
            for (Object o : ac.getFallback().getAny()) {
                String rid = findImageEmbedId(o);
                if (rid != null) {
                    imageRid = rid;
                    break;
                }
            }
            // Resolve the fallback image part referenced by the picture.
            Part target = null;
            if (imageRid != null) {
                // The id is resolved against the host part's relationships, because the fallback
                // picture lives in the host's XML.
                RelationshipsPart rels = ref.getHost().getRelationshipsPart();
                if (rels != null) {
                    target = rels.getPart(imageRid);
                }
            }
            // Skips targets that are missing, not binary, or whose lower-cased part name lacks the
            // table's suffix, so the suffix test ignores case.
            if (!(target instanceof BinaryPart)
                    || !target.getPartName().getName().toLowerCase().endsWith(lookupStrings[5])) {
                LOG.debug(lookupStrings[4], ref.getName());
                continue;
            }
            // An undrawable chart leaves the existing fallback bytes in place rather than writing
            // an empty image.
            if (!ChartImages.check(ref).isDrawn()) {
                LOG.debug(lookupStrings[3], ref.getName());
                continue;
            }
            ((BinaryPart) target).setBinaryData(ChartImages.toPng(ref, 96.0));
            replaced++;
        }
        return replaced;
    }

    /**
     * Tries the cheap parent walk first; the shape-tree search only runs for slide, layout and
     * master hosts and returns null for any other host.
     */
    private static AlternateContent findChartAlternateContent(ChartRef ref) {
        Object anchor = ref.getAnchor();
        // An anchor that is not a Child starts the cursor at null, skipping straight to the shape
        // search.
        Object cursor = anchor instanceof Child ? ((Child) ref.getAnchor()).getParent() : null;
        int hops = 0;
        // The 50-hop cap bounds the walk if the parent chain is very long or loops.
        while (cursor != null && hops < 50) {
            if (cursor instanceof AlternateContent) {
                return (AlternateContent) cursor;
            }
            cursor = cursor instanceof Child ? ((Child) cursor).getParent() : null;
            hops++;
        }
        Part host = ref.getHost();
        List<Object> shapes = null;
        // All three PresentationML host kinds expose the same cSld/spTree shape list.
        if (host instanceof SlidePart) {
            shapes = ((SlidePart) host).getJaxbElement().getCSld().getSpTree().getSpOrGrpSpOrGraphicFrame();
        } else if (host instanceof SlideLayoutPart) {
            shapes = ((SlideLayoutPart) host).getJaxbElement().getCSld().getSpTree().getSpOrGrpSpOrGraphicFrame();
        } else if (host instanceof SlideMasterPart) {
            shapes = ((SlideMasterPart) host).getJaxbElement().getCSld().getSpTree().getSpOrGrpSpOrGraphicFrame();
        }
        if (shapes == null) return null;
        return findAlternateContentFor(shapes, ref.getAnchor());
    }

    /**
     * Depth-first search that recurses into group shapes and matches the anchor by reference
     * identity, not equality.
     */
    private static AlternateContent findAlternateContentFor(List<Object> shapes, Object anchorReference) {
        for (Object shape : shapes) {
            Object inner = XmlUtils.unwrap(shape);
            if (inner instanceof AlternateContent) {
                AlternateContent ac = (AlternateContent) inner;
                for (AlternateContent.Choice ch : ac.getChoice()) {
                    for (Object o : ch.getAny()) {
                        // Choice entries may hold the anchor directly or wrapped in a JAXBElement,
                        // so both forms are compared.
                        if (o == anchorReference) return ac;
                        if (XmlUtils.unwrap(o) == anchorReference) return ac;
                    }
                }
            } else if (inner instanceof GroupShape) {
                AlternateContent nested = findAlternateContentFor(((GroupShape) inner).getSpOrGrpSpOrGraphicFrame(), anchorReference);
                if (nested != null) return nested;
            }
        }
        return null;
    }

    /**
     * Returns the relationship id of the first picture blip found, or null when there is none.
     */
    private static String findImageEmbedId(Object o) {
        Object unwrapped = XmlUtils.unwrap(o);
        if (unwrapped instanceof Drawing) {
            // An inline or anchor whose graphic chain has any null link is skipped, and the next
            // one is tried.
            for (Object anchorOrInline : ((Drawing) unwrapped).getAnchorOrInline()) {
                Object ai = XmlUtils.unwrap(anchorOrInline);
                Graphic graphic = null;
                if (ai instanceof Inline) graphic = ((Inline) ai).getGraphic();
                else if (ai instanceof Anchor) graphic = ((Anchor) ai).getGraphic();
                if (graphic != null && graphic.getGraphicData() != null
                        && graphic.getGraphicData().getPic() != null
                        && graphic.getGraphicData().getPic().getBlipFill() != null
                        && graphic.getGraphicData().getPic().getBlipFill().getBlip() != null) {
                    return graphic.getGraphicData().getPic().getBlipFill().getBlip().getEmbed();
                }
            }
            // A Drawing without a picture returns null here rather than falling through to the DOM
            // search.
            return null;
        }
        // PresentationML picture
        if (unwrapped instanceof org.pptx4j.pml.Pic) {
            org.pptx4j.pml.Pic pic = (org.pptx4j.pml.Pic) unwrapped;
            if (pic.getBlipFill() != null
                    && pic.getBlipFill().getBlip() != null) {
                return pic.getBlipFill().getBlip().getEmbed();
            }
            return null;
        }
        // Raw DOM content is searched by namespace and local name from the table, taking the first
        // match in document order.
        if (!(unwrapped instanceof Element)) return null;
        Element e = (Element) unwrapped;
        NodeList blips = e.getElementsByTagNameNS(lookupStrings[2], lookupStrings[0]);
        if (blips.getLength() <= 0) return null;
        Element blip = (Element) blips.item(0);
        String rid = blip.getAttributeNS(lookupStrings[1], lookupStrings[6]);
        // getAttributeNS yields an empty string for an absent attribute, which is mapped to null
        // so callers test only for null.
        return rid.isEmpty() ? null : rid;
    }

    /**
     * Seven strings indexed by fixed position: 3 and 4 are log formats, 5 is the name suffix, and
     * 0, 1, 2 and 6 drive the DOM lookup.
     */
    private static final String[] lookupStrings;
    static {
        // Decodes the length-prefixed, XOR-masked lookup strings.
        String[] m = new String[7];
        // count keeps running across both inputs, so their decoded strings fill m consecutively.
        int count = 0;
        for (String encoded : new String[] {"", ""}) {
            int end = encoded.length();
            // The first chunk has a fixed length of 4, and each later length is the character
            // after a chunk: i=0 reads [0,4), i becomes 4, len=charAt(4), then i++ gives 5,
            // reading [5,5+len).
            int len = 4;
            int i = -1;
            do {
                i++;
                char[] chars = encoded.substring(i, i + len).toCharArray();
                for (int j = 0; j < chars.length; j++) {
                    int key;
                    // The key cycles every seven characters by position and restarts with each
                    // chunk because j starts again at 0.
                    switch (j % 7) {
                        case 0:
                            key = 4;
                            break;
                        case 1:
                            key = 57;
                            break;
                        case 2:
                            key = 30;
                            break;
                        case 3:
                            key = 73;
                            break;
                        case 4:
                            key = 68;
                            break;
                        case 5:
                            key = 70;
                            break;
                        default:
                            key = 121;
                            break;
                    }
                    chars[j] = (char) (chars[j] ^ key);
                }
                // Interning lets equal decoded strings share one instance.
                m[count++] = new String(chars).intern();
                i += len;
                if (i < end) {
                    len = encoded.charAt(i);
                }
            } while (i < end);
        }
        // The final field is published only after every chunk has been decoded.
        lookupStrings = m;
    }
}
