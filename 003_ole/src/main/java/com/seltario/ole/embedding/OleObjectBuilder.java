/*
 * Builds the SpreadsheetML pieces for an OLE object on a sheet: the oleObject element, an external
 * link part for linked files, and the VML shape that draws the object. The shapeId field is shared
 * state. setShape or appendShape computes it, and newOleObject and newLinkObject copy it, so the
 * shape call must come before the object that refers to it. Shape ids join ownerId to a
 * three-digit, zero-padded index. The fixed text fragments come from the strings table, which is
 * filled once when the class loads.
 */
package com.seltario.ole.embedding;

import com.seltario.ole.EmbeddingType;
import com.seltario.ole.OLEException;

import jakarta.xml.bind.JAXBException;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.SpreadsheetML.ExternalLinkPart;
import org.docx4j.openpackaging.parts.SpreadsheetML.WorkbookPart;
import org.docx4j.openpackaging.parts.VMLPart;
import org.docx4j.relationships.Relationship;
import org.docx4j.vml.CTShape;
import org.docx4j.vml.root.Xml;
import org.xlsx4j.sml.CTExternalLink;
import org.xlsx4j.sml.CTExternalReference;
import org.xlsx4j.sml.CTExternalReferences;
import org.xlsx4j.sml.CTOleItem;
import org.xlsx4j.sml.CTOleItems;
import org.xlsx4j.sml.CTOleLink;
import org.xlsx4j.sml.CTOleObject;
import org.xlsx4j.sml.ObjectFactory;
import org.xlsx4j.sml.STDvAspect;
import org.xlsx4j.sml.STOleUpdate;
import org.xlsx4j.sml.Workbook;

public class OleObjectBuilder {
	
	private final static ObjectFactory factory = new ObjectFactory();
	
	/**
	 * Forms the leading digits of every shape id and VML id; buildVmlId rejects values above 999.
	 */
	long ownerId;
	
	public OleObjectBuilder(long ownerId) {
		this.ownerId = ownerId;
	}

	/**
	 * Only the progId of the embedding type reaches the element; oleId becomes its relationship
	 * id.
	 */
	public CTOleObject buildObject(EmbeddingType embeddingType, String oleId, boolean displayAsIcon) {
		return newOleObject(
				embeddingType.getProgId(), embeddingType.getClsid(), oleId, displayAsIcon
				);
	}

	private CTOleObject newOleObject(String progId, String clsid, String oleId, boolean displayAsIcon) {
		
		CTOleObject oleObject = factory.createCTOleObject();

		// An icon shows the object as an icon; content shows a rendering of the object itself.
		if (displayAsIcon) {
			oleObject.setDvAspect(STDvAspect.DVASPECT_ICON);
		} else {
			oleObject.setDvAspect(STDvAspect.DVASPECT_CONTENT);
		}

		// Holds the value from the most recent setShape or appendShape call, or 0 if neither has
		// run on this instance.
		oleObject.setShapeId(shapeId);
		oleObject.setProgId(progId);
		oleObject.setId(oleId);

		return oleObject;
	}

	/**
	 * Builds an element for a linked object whose link text is the external-reference number
	 * followed by a fixed fragment; OLEUPDATE_ALWAYS asks for refresh whenever the source changes.
	 */
	public CTOleObject newLinkObject(String progId, int rId) {
		
		CTOleObject oleObject = factory.createCTOleObject();
		oleObject.setLink(rId + strings[7]);
		oleObject.setShapeId(shapeId);
		oleObject.setOleUpdate(STOleUpdate.OLEUPDATE_ALWAYS);
		oleObject.setProgId(progId);
		
		return oleObject;
	}
	
	/**
	 * Creates an external link part that holds one OLE item and registers it in the workbook's
	 * externalReferences. It adds an external-mode relationship from that part to the given file
	 * and puts the relationship id on the oleLink. The returned count is the 1-based position of
	 * the new reference: with two existing references it returns 3, which suits newLinkObject's
	 * rId.
	 */
	public static int addExternalLink(WorkbookPart workbookPart, String fileFullPathPrefixedByFileScheme, String progId) throws OLEException, InvalidFormatException {
		
		//Get the next relationship id to be used.
		String rId = workbookPart.getRelationshipsPart(true).getNextId();
		//Generate a new, unique part name
		String partName = PartName.generateUniqueName(workbookPart, rId, strings[17], "", strings[1]);
		//Create the Excel external link part
		ExternalLinkPart externalLinkPart = new ExternalLinkPart(new PartName(partName));
		//Create the external link
		CTExternalLink ctExternalLink = factory.createCTExternalLink();
		//Set the contents of the External Link Part as the external link object.
		externalLinkPart.setJaxbElement(ctExternalLink);   	
		//Create the OLE link
		CTOleLink ctOleLink = factory.createCTOleLink();
		//Assign the OLE link to the external link
		ctExternalLink.setOleLink(ctOleLink);
		//Create the OLE items
		CTOleItems ctOleItems = factory.createCTOleItems();
		//Assign the OLE items to the OLE link
		ctOleLink.setOleItems(ctOleItems);
		//Create the OLE item
		CTOleItem ctOleItem = factory.createCTOleItem();
		//Assign the OLE item to the OLE items
		ctOleItems.getOleItem().add(ctOleItem);

		//Set the OLE item name and update options
		ctOleItem.setName("");
		// advise asks for update notices from the source; preferPic favours the cached picture
		// over live data.
		ctOleItem.setAdvise(true);
		ctOleItem.setPreferPic(true);
		
		
		//The workbook's external references
		CTExternalReferences ctExternalReferences;
		
		// Any failure while reading the workbook contents is rethrown as OLEException, so callers
		// handle a single checked type.
		try {
			//Get the workbook
			Workbook workbook = workbookPart.getContents();
			
			//Get the external references
			ctExternalReferences = workbook.getExternalReferences();

			// A workbook without links has no externalReferences element, so one is created before
			// the new reference is appended.
			if (ctExternalReferences == null) {
				
				ctExternalReferences = factory.createCTExternalReferences();
				workbook = workbookPart.getContents();
				workbook.setExternalReferences(ctExternalReferences);
			}
		} catch (Exception e) {
			
			throw new OLEException(e);
		}

		//Create the external reference
		CTExternalReference ctExternalReference = factory.createCTExternalReference();

		//Add the external link part to the workbook and use its relationship id
		ctExternalReference.setId(workbookPart.addTargetPart(externalLinkPart).getId());
		//Assign the external reference for the external link
		ctExternalReferences.getExternalReference().add(ctExternalReference);
		
		//Create the relationship to the linked file
		Relationship relObj = new org.docx4j.relationships.ObjectFactory().createRelationship();

		//Set the relationship type
		relObj.setType(strings[3]);
		//Set the target
		relObj.setTarget(fileFullPathPrefixedByFileScheme);
		//Set the relationship target mode
		relObj.setTargetMode(strings[16]);
		//Add the relationship to the external link part's relationships
		externalLinkPart.getRelationshipsPart(true).addRelationship(relObj);
		//Set the OLE link id
		ctOleLink.setId(relObj.getId());
		//Set the program id
		ctOleLink.setProgId(progId);
		
		return ctExternalReferences.getExternalReference().size();
	}
	
	private int shapeId;

	/**
	 * Replaces the whole content of the VML part with a single new shape. It always uses index 25,
	 * so with ownerId 7 the shape id is 7 followed by 025, giving 7025.
	 */
	public void setShape(VMLPart vmlPart, String imageRelId,
			int[] anchor, String shapeLabel) throws OLEException {
		
		try {
			shapeId=buildShapeId(25);
			String anchorText=formatAnchor(anchor);
			Xml xml = buildShapeXml(imageRelId, anchorText, shapeLabel);
			vmlPart.setJaxbElement(xml);
			
		} catch (Exception e) {
			
			throw new OLEException(e);
		}

	}

	/**
	 * The anchor must hold exactly 8 integers. The first seven each get a separator fragment
	 * appended and the eighth is written bare, giving a single delimited anchor string.
	 */
	private static String formatAnchor(int[] anchor) throws OLEException {
		
		if (anchor == null || anchor.length!=8) {
			
			throw new OLEException(strings[6]);
		}
		StringBuilder builder = new StringBuilder();
		for(int i=0; i < anchor.length; i++) {
			if (i<=6) {
				builder.append(anchor[i] + strings[14]);
			} else {
				builder.append(anchor[i]); 
			}
		}
		return builder.toString();
	}

	/**
	 * Adds a shape to the existing VML content instead of replacing it, picking an index that no
	 * shape in the part uses yet.
	 */
	public void appendShape(VMLPart vmlPart, String imageRelId,
			int[] anchor, String shapeLabel) throws OLEException {
		
		try {
			Xml xml = vmlPart.getContents();
			shapeId = nextShapeId(xml.getAny());
			String anchorText=formatAnchor(anchor);
			String shapeXml = buildShapeMarkup(imageRelId, anchorText, shapeLabel);
			Object shape = XmlUtils.unmarshalString(shapeXml);
			xml.getAny().add(shape);
			
		} catch (Exception e) {
			throw new OLEException(e);
		}
		
	}

	/**
	 * Tries indexes starting at 26 and stops at the first whose VML id is absent. If VML ids for
	 * 26 and 27 are present, it returns the shape id for 28.
	 */
	private int nextShapeId(List<Object> shapes) {

		int index = 25;
		boolean found;
		do {
			index++;
			String vmlId = buildVmlId(index);
			found = hasShapeWithVmlId(shapes, vmlId);
		} while (found);
		return buildShapeId(index);
	}

	/**
	 * The number is built by joining text, not by arithmetic. With ownerId 12 and index 5 the text
	 * is 12 plus 005, so the result is 12005. If the joined digits exceed the int range, parseInt
	 * throws NumberFormatException.
	 */
	private int buildShapeId(int shapeId) {
		
		String ownerId = this.ownerId + "";
		String shapeIndexString = StringUtils.leftPad(shapeId + "", 3, '0');
		
		return Integer.parseInt(ownerId + shapeIndexString);
	}

	/**
	 * Prefixes a fixed fragment to the same owner-plus-padded-index digits that buildShapeId uses,
	 * so a VML id and its shape id share those digits.
	 */
	private String buildVmlId(int index) {
		if (ownerId > 999) {
			
			throw new RuntimeException(strings[9]);
		}
		String ownerIdString = ownerId + "";
		String shapeIndexString = StringUtils.leftPad(index + "", 3, '0');
		return strings[11] + ownerIdString + shapeIndexString;
	}

	private String formatShapeId() {
		
		return strings[4] + shapeId;
	}

	/**
	 * Entries are unwrapped from JAXBElement first. Anything that is not a CTShape, or a shape
	 * without a VML id, is skipped.
	 */
	private static boolean hasShapeWithVmlId(List<Object> tags, String vmlId) {
		
		for (Iterator<Object> iter=tags.iterator(); iter.hasNext(); ){
			Object n = XmlUtils.unwrap(iter.next());
			if (n instanceof CTShape) {
				CTShape shape = (CTShape)n;
				if (shape.getVmlId()!=null
						&& shape.getVmlId().equals(vmlId) ){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Wraps the shape markup between fixed opening and closing fragments to form a whole part
	 * document. It unmarshals that document and casts the result to Xml, so a root of any other
	 * type throws ClassCastException.
	 */
	private Xml buildShapeXml(String imageRelId, String anchorText, String shapeLabel) throws JAXBException {
		
		String shapeXml = buildShapeMarkup(imageRelId, anchorText, shapeLabel);
		String partXml = strings[0] + shapeXml +
				strings[15];
		return (Xml)XmlUtils.unmarshalString(partXml);
	}
	/**
	 * A null label falls back to a default fragment. Only the label is XML-escaped; imageRelId and
	 * anchorText are inserted as given.
	 */
	private String buildShapeMarkup(String imageRelId,
			String anchorText, String shapeLabel) {
		
		if (shapeLabel==null) {
			shapeLabel = strings[13];
		}
		String id = formatShapeId();
		return new StringBuilder().append(strings[2])
			.append(id).append(strings[5])
			.append(StringEscapeUtils.escapeXml10(shapeLabel)).append(strings[12])
			.append(imageRelId).append(strings[10])
			.append(anchorText)
			.append(strings[8])
			.toString();
	}
	
	private static final String[] strings;
	
	// Decodes the string table from two packed blocks; every chunk after the first is preceded by its length
	static {
		// There is room for 18 entries. Each chunk is XORed character by character with a 7-value
		// key chosen by position mod 7, then interned. The length of the first chunk in each block
		// is set directly instead of read from the data.
		String[] decoded = new String[18];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		char chunkLength = '\u0385';
		int offset = -1;
		boolean lastBlock = false;
		while (true) {
			offset++;
			char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
			int index = 0;
			do {
				int key;
				switch (index % 7) {
				case 0:
					key = 85;
					break;
				case 1:
					key = 76;
					break;
				case 2:
					key = 37;
					break;
				case 3:
					key = 2;
					break;
				case 4:
					key = 64;
					break;
				case 5:
					key = 17;
					break;
				default:
					key = 107;
				}
				chars[index] = (char) (chars[index] ^ key);
				index++;
			} while (index < chars.length);
			decoded[count++] = new String(chars).intern();
			offset += chunkLength;
			// offset now points at the length character of the next chunk. The loop's offset++
			// then skips past it before the substring is taken.
			if (offset < packedLength) {
				chunkLength = packed.charAt(offset);
				continue;
			}
			// Processing stops once the second block is exhausted; the first time a block ends,
			// the loop switches to the second block and starts again from its beginning.
			if (lastBlock) {
				break;
			}
			lastBlock = true;
			packed = "";
			packedLength = packed.length();
			chunkLength = '\b';
			offset = -1;
		}
		strings = decoded;
	}
	
	public static boolean enabled = false;
}
