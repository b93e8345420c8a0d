package com.seltario.merge;

import java.util.HashMap;
import java.util.Map;

import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PartMerger {
	
	protected static Logger log = LoggerFactory.getLogger(PartMerger.class);
	
	public static void renamePart(Part part, PartName partName) {
		part.setPartName(partName);
	}

	private static final String[] messages;

	static {
		String[] parts = new String[5];
		int count = unpack("", '\n', parts, 0);
		unpack("", '\r', parts, count);
		messages = parts;
	}

	// the packed string holds length-prefixed chunks; the first length is given
	private static int unpack(String packed, int length, String[] out, int count) {
		int pos = 0;
		while (true) {
			out[count++] = decode(packed.substring(pos, pos + length));
			pos += length;
			if (pos >= packed.length()) {
				return count;
			}
			length = packed.charAt(pos);
			pos++;
		}
	}

	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 7) {
				case 0:
					key = 126;
					break;
				case 1:
					key = 91;
					break;
				case 2:
					key = 31;
					break;
				case 3:
					key = 59;
					break;
				case 4:
					key = 93;
					break;
				case 5:
					key = 52;
					break;
				default:
					key = 68;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
	/** Renames the part if the target package already has a part 
	 *  with the same name
	 * @return map of original part name to new part name
	 * @throws InvalidFormatException */
	protected static Map<PartName, PartName> renameDuplicatePart(RelationshipsPart rp, Part part, WordprocessingMLPackage target) throws InvalidFormatException {
		
		Map<PartName, PartName> renamed = new HashMap<PartName, PartName>();
		
		PartName origPartName = part.getPartName();
		
		String origBasename = origPartName.getName();

		
		log.debug(messages[4]+origBasename);
		if (target.getParts().get( origPartName )==null) {
			return renamed;
		}
		
		log.debug(messages[2]+origPartName.toString());
				
		// the target package already contains a part 
		// with the same name, so give our current part
		// a different part name
		
		PartName newPartName = null;
		
		if (origBasename.indexOf("")>0) {
			newPartName = PartGraphMerger.uniquePartName(
					origBasename.substring(0,origBasename.indexOf("")-1), 
					"" + part.getPartName().getExtension(),
					target.getParts().getParts());					
		} else {
			newPartName = PartGraphMerger.uniquePartName(origBasename, 
					"", target.getParts().getParts());	
		}
		
		
		renamed.put(origPartName, newPartName);
		renamePart(part, newPartName);
		
		log.debug(origBasename + messages[3] + newPartName);
		
		return renamed;

	
	}

	/** Add a part to the target package as a target of the source part 
	 * @throws InvalidFormatException */
	protected static Relationship addPart(WordprocessingMLPackage target, Part source, Part matchingPart) throws InvalidFormatException {
		
		log.debug(messages[0]+matchingPart.getPartName().getName());
		
		RelationshipsPart rp = source.getRelationshipsPart();
		Relationship rel = source.addTargetPart(matchingPart);
				
		matchingPart.setOwningRelationshipPart(rp);
		
		matchingPart.setPackage(target);
		target.getParts().getParts().put(matchingPart.getPartName(), matchingPart);
		PackageContentTypes.registerPartContentType(target, matchingPart);
		
		log.debug(messages[1]+matchingPart.getPartName().getName());
					
		return rel;

		
    }
	

    /**
     * Return a partName, built from basename, a counter and extension, 
     * which no relationship in otherRels targets
     * 
     * @throws InvalidFormatException 
     */
    static PartName uniquePartName( String basename,
    		 						String extension, 
    		 						RelationshipsPart otherRels ) throws InvalidFormatException {
    	
    	int n = 1;
    	PartName candidate = null;
    	do  {
    		if (n>1) {
    			candidate = new PartName( basename + n + extension );
    		} else {
    			candidate =  new PartName( basename + extension );
    		}
    		n++;
    	} while (RelationshipFinder.findRelationship(otherRels, candidate)!=null);
    	return candidate;
    }	
	
}
