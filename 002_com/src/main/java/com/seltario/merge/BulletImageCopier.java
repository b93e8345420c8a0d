/*
 * Copies the picture-bullet images of numbering definitions from a source package into a target
 * package. copyBulletImages walks each picture bullet's Pict, takes the first VML shape that has
 * image data with an id, resolves that id to an image part, hands it to
 * RelatedPartResolver.findOrCopyPart, and then points the id at the target relationship.
 * findImageData reaches a shape's child list by reflection. It tries one method name and falls
 * back to a second. Method names and log text come from the STRINGS table, which is built once in
 * the static initializer.
 */
package com.seltario.merge;

import java.lang.reflect.Method;
import java.util.List;

import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.vml.CTImageData;
import org.docx4j.vml.CTShape;
import org.docx4j.wml.Numbering;
import org.docx4j.wml.Pict;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BulletImageCopier {

    protected static Logger log = LoggerFactory.getLogger(BulletImageCopier.class);

    // key used to decode the strings
    private static final int[] KEY = {12, 18, 111, 16, 74, 116, 44};

    /**
     * Nine decoded entries. Indexes 1 and 2 are method names looked up on CTShape, and the rest
     * are log text.
     */
    private static final String[] STRINGS;

    static {
        String[] decoded = new String[9];
        int count = 0;
        String packed = "";
        int length = packed.length();
        char segmentLength = '\f';
        int pos = -1;
        boolean secondPass = false;
        // the character after each segment gives the length of the next one
        while (true) {
            // The pre-increment skips the length char just read. Each segment's decoded text fills
            // the next slot in order. When the first packed string runs out, the loop restarts on
            // the second with a starting length of 29.
            pos++;
            String segment = packed.substring(pos, pos + segmentLength);
            decoded[count++] = decode(segment);
            if ((pos += segmentLength) < length) {
                segmentLength = packed.charAt(pos);
                continue;
            }
            if (secondPass) {
                break;
            }
            packed = "";
            length = packed.length();
            segmentLength = '\u001d';
            pos = -1;
            secondPass = true;
        }
        STRINGS = decoded;
    }

    /**
     * Each char is XORed with KEY at its index modulo 7, so the key repeats every seven chars, and
     * applying it twice restores the input.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int k = 0; k < chars.length; k++) {
            chars[k] = (char) (chars[k] ^ KEY[k % 7]);
        }
        return new String(chars).intern();
    }

    /**
     * When we copy a numbering def; copy its bullet images
     */
    protected static void copyBulletImages(WordprocessingMLPackage sourcePackage, List<Numbering.NumPicBullet> srcList,
                                           WordprocessingMLPackage targetPackage, Part ownerOfTree) throws Docx4JException {


        for (Numbering.NumPicBullet npc : srcList) {

            // Bullets with no pict are skipped.
            if (npc.getPict() != null) {

                Pict pict = npc.getPict();

                for (Object o : pict.getAnyAndAny()) {
                    Object content = XmlUtils.unwrap(o);
                    if (content instanceof CTShape) {
                        CTShape ctshape = (CTShape) content;
                        CTImageData imgData = findImageData(ctshape);
                        if (imgData == null) {
                            log.debug(STRINGS[0]);
                        } else if (imgData.getId() != null) {
                            String id = imgData.getId();

                            // The id is looked up among the numbering definitions part's
                            // relationships. If the part found there is not a
                            // BinaryPartAbstractImage, the cast throws ClassCastException.
                            BinaryPartAbstractImage sourcePart = (BinaryPartAbstractImage) sourcePackage.getMainDocumentPart().getNumberingDefinitionsPart().getRelationshipsPart().getPart(id);
                            Part nuPart = RelatedPartResolver.findOrCopyPart(sourcePart, targetPackage, ownerOfTree);
                            // After this, the bullet refers to the found or copied part through
                            // its relationship in the target package.
                            imgData.setId(nuPart.getSourceRelationship().getId());
                            // only the first image of the pict is copied
                            break;
                        }
                    }
                }

            }
        }
    }

    private static CTImageData findImageData(CTShape ctshape) {
        List<Object> existingHandles = null;
        try {
            // Only NoSuchMethodException leads to the fallback name. If invoking the first method
            // fails, the error is logged and the list stays null.
            Method m = ctshape.getClass().getMethod(STRINGS[2]);
            try {
                existingHandles = (List) m.invoke(ctshape);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        } catch (NoSuchMethodException e) {

            log.warn(STRINGS[7]);
            try {
                Method m = ctshape.getClass().getMethod(STRINGS[1]);
                existingHandles = (List) m.invoke(ctshape);
            } catch (Exception e2) {
                log.error(STRINGS[6], e2);
            }
        }

        // Shape XML is marshalled only when debug logging is on, so the cost is paid only then.
        if (existingHandles == null) {
            if (log.isDebugEnabled()) {
                String wml = XmlUtils.marshaltoString(ctshape, true, true);
                log.debug(STRINGS[3] + wml);
            }
            return null;
        }

        // Children are unwrapped from JAXB wrappers, and the first CTImageData wins. Any other
        // child is logged by class name and skipped.
        for (Object o : existingHandles) {

            Object candidate = XmlUtils.unwrap(o);
            if (candidate instanceof CTImageData) {
                log.debug(STRINGS[4]);
                return (CTImageData) candidate;
            } else {
                log.debug(STRINGS[5] + candidate.getClass().getName());
            }

        }

        if (log.isDebugEnabled()) {
            String wml = XmlUtils.marshaltoString(ctshape, true, true);
            log.debug(STRINGS[8] + wml);
        }
        // Returning null makes the caller log and move on to the next shape.
        return null;
    }
}
