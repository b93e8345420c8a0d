package com.seltario.merge;

import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.DefaultXmlPart;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.docx4j.relationships.Relationships;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds or copies the parts a part refers to, in the style of docx4j.
 */
public class RelatedPartResolver {

    protected static Logger log = LoggerFactory.getLogger(RelatedPartResolver.class);

    // key used to decode the strings
    private static final int[] KEY = {61, 64, 40, 92, 21, 23, 119};

    private static final String[] STRINGS;

    static {
        String[] decoded = new String[4];
        int count = 0;
        String packed = "";
        int length = packed.length();
        char segmentLength = '\u0017';
        int pos = -1;
        boolean secondPass = false;
        // the character after each segment gives the length of the next one
        while (true) {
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

    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int k = 0; k < chars.length; k++) {
            chars[k] = (char) (chars[k] ^ KEY[k % 7]);
        }
        return new String(chars).intern();
    }

    /**
     * Finds the part in the target package, or copies it there.
     *
     * @param partToCopy   the part of the source package to copy
     * @param targetPackage the target package (the copy is written here)
     * @param part         the part that owns the relationship
     * @return the part in the target package (already there or just copied)
     */
    @SuppressWarnings("unchecked")
    protected static Part findOrCopyPart(Part partToCopy, WordprocessingMLPackage targetPackage, Part part)
            throws Docx4JException {

        Part result = null;
        RelationshipsPart relationshipsPart = part.getRelationshipsPart(); // may be null
        if (relationshipsPart == null) {
            relationshipsPart = RelationshipsPart.createRelationshipsPartForPart(part);
        }
        Relationships relationships = relationshipsPart.getJaxbElement();
        for (Relationship r : relationships.getRelationship()) {
            if (r.getType().equals(STRINGS[3])
                    && (r.getTargetMode() == null || !r.getTargetMode().toLowerCase().equals(STRINGS[1]))) {
                result = relationshipsPart.getPart(r);
                if (result.isContentEqual(partToCopy)) {
                    log.info(STRINGS[2] + r.getTarget());
                    return result;   // we've already got it
                }
            }
        }

        // XML parts and image parts are copied each their own way; any other part is an error.
        if (partToCopy instanceof DefaultXmlPart) {
            result = PartCloner.copyXmlPart((DefaultXmlPart) partToCopy);
        } else if (partToCopy instanceof BinaryPartAbstractImage) {
            result = PartCloner.copyBinaryPart((BinaryPartAbstractImage) partToCopy);
        } else {
            throw new Docx4JException(STRINGS[0] + partToCopy.getClass().getName());
        }

        new PartCloner().mergeRelationship(result, targetPackage, part);

        return result;
    }

}
