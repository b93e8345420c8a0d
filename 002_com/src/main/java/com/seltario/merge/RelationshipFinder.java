/*
 * Looks up the first relationship in a relationships part that targets a given part name, skipping
 * relationships whose target mode equals a fixed string constant, and returns null when none
 * matches.
 */
package com.seltario.merge;

import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;

public class RelationshipFinder {

	private static final String internalTargetMode = decode("");

	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 7) {
				case 0:
					key = 59;
					break;
				case 1:
					key = 46;
					break;
				case 2:
					key = 77;
					break;
				case 3:
					key = 24;
					break;
				case 4:
					key = 63;
					break;
				case 5:
					key = 107;
					break;
				default:
					key = 42;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	public static Relationship findRelationship(RelationshipsPart pr, PartName partName ) {
		
		for ( Relationship rel : pr.getJaxbElement().getRelationship() ) {
			
			// relationships with this target mode are skipped
			if (rel.getTargetMode() !=null
					&& rel.getTargetMode().equals(internalTargetMode)) {
				continue;
			}
			// docx4j's isTarget decides whether this relationship resolves to the part name.
			if (pr.isTarget(partName, rel)) {
				return rel;
			}
		}
		// PartMerger.uniquePartName accepts a candidate name only when this returns null.
		return null;
	}
	
}
