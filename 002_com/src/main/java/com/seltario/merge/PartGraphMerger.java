package com.seltario.merge;

import jakarta.xml.bind.JAXBException;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.Base;
import org.docx4j.openpackaging.URIHelper;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.CustomXmlDataStoragePart;
import org.docx4j.openpackaging.parts.DrawingML.JaxbDmlPart;
import org.docx4j.openpackaging.parts.JaxbXmlPart;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPart;
import org.docx4j.openpackaging.parts.XmlPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.docx4j.relationships.Relationships;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PartGraphMerger {
	
 	protected static Logger log;
// Anything which has an associated Relationships part goes in this stack:
 	private LinkedList<RelationshipsPart> relationshipStack = new LinkedList<RelationshipsPart>();

 	// TODO - get rid of this
 	private RelationshipsPart currentRelationships;

 	// Copies of relationships parts, keyed by the original part name.
 	private HashMap<PartName, RelationshipsPart> relationshipsByPartName = new HashMap<PartName, RelationshipsPart>();

 	private static final String[] decodedStrings;

 	public List<Part> collectParts(Part sourcePart) throws Docx4JException {

		List<Part> listRelatedParts = new ArrayList<Part>();

		// 1. Add the source relationships part
		RelationshipsPart srPart = sourcePart.getRelationshipsPart();
		if (srPart==null) {
			return listRelatedParts;
		} else {
			listRelatedParts.add(srPart);
			relationshipStack.push(srPart);
			log.debug(decodedStrings[10]);
		}
		
		// 2. Add targets
		Relationships srRels = srPart.getJaxbElement();

		for (Relationship relationship : srRels.getRelationship() ) {				

			if (relationship.getTargetMode()==null || !relationship.getTargetMode().equals(decodedStrings[0]) ) {

				Part related = srPart.getPart(relationship);

				listRelatedParts.add(related);
				collectRelatedParts(listRelatedParts, related.getRelationshipsPart());
			}
		}// end of targets loop

		relationshipStack.pop();
			
		return listRelatedParts;
 	}


//  TODO - prevent infinite recursion arising eg from circular list of parts following circular rels

	private void collectRelatedParts(List<Part> listRelatedParts, RelationshipsPart srPart) throws Docx4JException {


		/*
		 <Relationship Id="rId3" Target="../customXml/item2.xml" Type="http://schemas.openxmlformats.org/officeDocument/2006/relationships/customXml" TargetMode="External" /> 
         <Relationship Id="rId1" Target="bookmarks%20-%20Example-1.bin" Type="http://schemas.openxmlformats.org/officeDocument/2006/relationships/oleObject" /> 
         <Relationship Id="rId2" Target="settings.xml" Type="http://schemas.openxmlformats.org/officeDocument/2006/relationships/attachedTemplate" TargetMode="External" /> 
		 */

		
		if (srPart==null) {
			return;
		} else {
			 listRelatedParts.add(srPart);
			// 1. Add the source relationships part
			relationshipStack.push(srPart);		
		}		
		
		// 2. Add children to the list, 
		Relationships srRels = srPart.getJaxbElement();	
		for (Relationship relationship : srRels.getRelationship() ) {				

			if (relationship.getTargetMode()==null || !relationship.getTargetMode().equals(decodedStrings[9]) ) {

				listRelatedParts.add(srPart.getPart(relationship));
				log.debug(decodedStrings[7] + srPart.getPart(relationship).getPartName().getName());

			} else {

				log.debug(relationship.getTarget() + decodedStrings[2]);					
				
			}
		}

		// 3. Now compute links to the children's related parts ...
		srRels = srPart.getJaxbElement();
		for (Relationship relationship : srRels.getRelationship() ) {		
			// Recurse
				
			if (relationship.getTargetMode()==null || !relationship.getTargetMode().equals(decodedStrings[9]) ) {

				log.debug(decodedStrings[14] + relationship.getTarget());
				
				Part childPart = srPart.getPart(relationship); 
				RelationshipsPart childRels = childPart.getRelationshipsPart(); 

				if (childRels!=null) {
					collectRelatedParts(listRelatedParts, childRels);
				}				

			} else {

				log.debug(relationship.getTarget() + decodedStrings[3]);					
				
			}
		}// end of targets loop

		// 4. pop
		relationshipStack.pop();		

		listRelatedParts.add(relationshipStack.peek());
		
	}
	
	/**
	 * Add the parts to target package,
	 * renaming any part whose name is already taken in the target.
	 * 
	 * @param target
	 * @throws JAXBException 
	 */
	public void addPartsToPackage(WordprocessingMLPackage target, List<Part> parts,
			Map<PartName, PartName> pnMap ) throws Docx4JException, JAXBException {

		if (parts.isEmpty() ) {
			return;
		}
		
		for( Part ap : parts ) {
			
			log.debug(decodedStrings[8] + ap.getPartName());	
				
			if (decodedStrings[6].equals(ap.getContentType())) {
				RelationshipsPart rp = relationshipsByPartName.get(ap.getPartName());				
				if (rp == null) {
					rp = (RelationshipsPart)PartCloner
							.copyJaxbXmlPart((RelationshipsPart) ap);
					relationshipsByPartName.put(ap.getPartName(), rp);
				}
				
				currentRelationships = rp;
				
				Base sourcePart = ((RelationshipsPart)ap).getSourceP();
				PartName sourcePN = sourcePart.getPartName();
				
				if (pnMap!=null && pnMap.get(sourcePN)!=null) {
					sourcePN = pnMap.get(sourcePN);
				}
				ap = target.getParts().get(sourcePN);
				ap.setRelationships(rp);
				rp.setSourceP(ap);
			} else {
				
				Part tempPart;
				if(ap instanceof JaxbXmlPart ){
					tempPart = PartCloner.copyJaxbXmlPart((JaxbXmlPart) ap);
				} else if (ap instanceof JaxbDmlPart) {
					tempPart = PartCloner.copyJaxbDmlPart((JaxbDmlPart) ap);
				} else if(ap instanceof BinaryPart ){
					tempPart = PartCloner.copyBinaryPart((BinaryPart) ap);
				} else if (ap instanceof CustomXmlDataStoragePart ) {
					tempPart = PartCloner.copyCustomXmlDataStoragePart((CustomXmlDataStoragePart) ap);
				} else if (ap instanceof org.docx4j.openpackaging.parts.CustomXmlDataStoragePropertiesPart ) {
					tempPart = PartCloner.copyJaxbXmlPart((JaxbXmlPart) ap);
				} else if (ap instanceof org.docx4j.openpackaging.parts.DefaultXmlPart ) { 
					tempPart = PartCloner.copyXmlPart((XmlPart) ap);
				} else if (ap instanceof org.docx4j.openpackaging.parts.ActiveXControlXmlPart ) { 
					tempPart = PartCloner.copyXmlPart((XmlPart) ap);
				} else if (ap instanceof org.docx4j.openpackaging.parts.WordprocessingML.VbaDataPart ) { 
					tempPart = PartCloner.copyXmlPart((XmlPart) ap);
				} else { 
					log.error(decodedStrings[5] + ap.getPartName().getName());
					continue;
				}		
				

				tempPart.setOwningRelationshipPart(currentRelationships);

				// Next line presumes source rels part processed first
				Relationship rel = RelationshipFinder.findRelationship(currentRelationships, ap.getPartName());
				if (rel==null) {
					log.error(decodedStrings[12] + ap.getPartName());
					log.error(XmlUtils.marshaltoString(currentRelationships.getJaxbElement(), true, Context.jcRelationships));
					throw new Docx4JException(decodedStrings[13] + ap.getPartName());
				} else {
					tempPart.setSourceRelationship(rel);
				}
//				deal with pre-existing part with same name
				

				ap = tempPart;

				PartName partName = ap.getPartName();

				// The package may already have a part with PartName partName

				ap = target.getParts().get(partName);
				if (ap!=null) {
					log.debug(decodedStrings[11] + partName.toString() + decodedStrings[4]);

					// Rename
					// find a unique title
					String title = partName.getName();
					String pre = title;
					String post = "";
					if (title.indexOf("")>0) {
						pre =  title.substring(0, title.indexOf("")-1);
						post = "" + tempPart.getPartName().getExtension();
					} 

					PartName newPartName = uniquePartName( pre, post, target.getParts().getParts());

					// Record the name change
					if (pnMap != null) {
						pnMap.put(partName, newPartName );
					}

					// Apply it
					PartMerger.renamePart(tempPart, newPartName);

					// Hook this new part up to the existing relationship ...

					// 1. Compute the new target relative to the owning rels part
					URI relSourceDirURI = tempPart.getOwningRelationshipPart().getSourceURI();  	// normally "/x/y/z/"
					URI partTargetFullURI = newPartName.getURI();										// normally "/x/y/z/a.xml" 
					
					String newPartNameRelativizedURI = URIHelper.relativizeURI(relSourceDirURI, partTargetFullURI).toString();
					if (relSourceDirURI.getPath().equals("") && newPartNameRelativizedURI.startsWith("")) {
						newPartNameRelativizedURI = newPartNameRelativizedURI.substring(1);						
					}

					// 2. Set the target (ie point rel to new part name)
					rel.setTarget( newPartNameRelativizedURI );
				}

				target.getParts().put(tempPart);
				ap = tempPart;

				ap.setPackage(target);
				PackageContentTypes.registerPartContentType(target, tempPart);

				log.debug(decodedStrings[1] + tempPart.getPartName().getName());
			}
		}
	}	
	
	/**
	 * Find a free part name, corresponding to the specified 
	 * template name eg /word/header5.xml
	 * 
	 * @param pre the name before the counter
	 * @param post the name after the counter
	 * @param partMap the parts already in the package
	 * @return the first part name not in partMap
	 * @throws InvalidFormatException 
	 */
	static PartName uniquePartName(String pre, String post, 
			HashMap<PartName, Part> partMap) throws InvalidFormatException {

		PartName partName = null; 
		boolean foundUnique = false;
		for (int i = 1; !foundUnique; i++) {
			
			partName = null;
			if (i > 1) {
				partName = new PartName(pre + i + post);
			} else {				
				partName = new PartName(pre + post);
			}
			if (partMap.get(partName) == null)
				foundUnique = true;
		}
		return partName;
	}	
	
	static {
	 	String[] decodings = new String[15];
	 	int n = 0;
	 	String encoded = "";
	 	int encodedLength = encoded.length();
	 	int segmentLength = 8;
	 	int start = -1;
	 	// two encoded tables; each segment is preceded by its length
	 	boolean secondTable = false;
	 	while (true) {
	 		start++;
	 		char[] chars = encoded.substring(start, start + segmentLength).toCharArray();
	 		// Decrypt in situ
	 		for (int c = 0; c < chars.length; c++) { 
	 			int b = c % 7;
	 			char key; 
	 			switch (b) {
	 				case 0: key = 0x40; break;
	 				case 1: key = '7'; break;
	 				case 2: key = '\b'; break;
	 				case 3: key = 'Z'; break;
	 				case 4: key = 'O'; break;
	 				case 5: key = '&'; break;
	 				default : key = 'l'; break;
	 			}
	 			chars[c] = (char) ((int)chars[c] ^ (int)key);
	 		}
	 		decodings[n++] = new String(chars).intern();
	 		start += segmentLength;
	 		if (start < encodedLength) {
	 			segmentLength = encoded.charAt(start);
	 		} else if (!secondTable) {
	 			secondTable = true;
	 			encoded = "";
	 			encodedLength = encoded.length();
	 			segmentLength = ')';
	 			start = -1;
	 		} else {
	 			break;
	 		}
	 	}
	 	decodedStrings = decodings;
	 	log = LoggerFactory.getLogger(PartGraphMerger.class);
	}

}
