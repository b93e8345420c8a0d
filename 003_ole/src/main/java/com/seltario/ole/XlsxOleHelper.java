/*
 * Finds a worksheet's sheetId in the workbook and adds image shapes to a worksheet's legacy VML
 * drawing for OLE objects. embedLegacyImage uses the worksheet's legacyDrawing element to decide
 * whether a VML part exists. If it does not, the method creates a VML part, has the
 * OleObjectBuilder set the first shape, and points a new legacyDrawing element at the part.
 * Otherwise the builder appends a shape to the existing part. Message fragments for errors come
 * from a table filled by a static block.
 */
package com.seltario.ole;

import com.seltario.ole.embedding.OleObjectBuilder;
import com.seltario.ole.pdf.PdfOleHelperXlsx;

import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.packages.SpreadsheetMLPackage;
import org.docx4j.openpackaging.parts.SpreadsheetML.WorkbookPart;
import org.docx4j.openpackaging.parts.SpreadsheetML.WorksheetPart;
import org.docx4j.openpackaging.parts.VMLPart;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xlsx4j.jaxb.Context;
import org.xlsx4j.sml.CTLegacyDrawing;
import org.xlsx4j.sml.ObjectFactory;
import org.xlsx4j.sml.Sheet;
import org.xlsx4j.sml.Worksheet;

/**
 * Convenience methods for working with Excel OLE objects.
 * 
 *
 */
public class XlsxOleHelper {

	protected static Logger logger = LoggerFactory.getLogger(PdfOleHelperXlsx.class);
	
    /**
     * Used only to create the legacyDrawing element that links a worksheet to a new VML part.
     */
    protected static final ObjectFactory smlFactory = Context.getsmlObjectFactory();
	
	private static final String[] STRINGS;
	
	static {
		// Each entry is a length character followed by that many characters, XOR-ed with a repeating key
		int[] key = { 12, 88, 118, 56, 40, 115, 126 };
		// The first entry's length is the character constant below; each later entry is preceded
		// by a character giving its length, and its characters are XOR-ed with the key, cycling
		// from the start for each entry.
		String source = "";
		String[] decoded = new String[3];
		int count = 0;
		int length = '&';
		int pos = 0;
		while (true) {
			char[] chars = source.substring(pos, pos + length).toCharArray();
			for (int j = 0; j < chars.length; j++) {
				chars[j] = (char) (chars[j] ^ key[j % 7]);
			}
			decoded[count++] = new String(chars).intern();
			pos += length;
			if (pos >= source.length()) {
				break;
			}
			length = source.charAt(pos);
			pos++;
		}
		STRINGS = decoded;
	}
	
	/**
	 * Set once by the constructor and read by findSheetId.
	 */
	protected SpreadsheetMLPackage spreadsheetPackage;
	public XlsxOleHelper(SpreadsheetMLPackage spreadsheetPackage) {
		this.spreadsheetPackage = spreadsheetPackage;
	}
	
	/**
	 * Returns the sheetId attribute of the workbook entry whose relationship id matches the
	 * worksheet, not the sheet's position.
	 */
	protected long findSheetId(WorksheetPart  sheetPart ) throws OLEException {
		
		long resultIndex = -1;

		// Find relationship from rels
		WorkbookPart workbookPart = spreadsheetPackage.getWorkbookPart();
		if (workbookPart==null) {
			throw new OLEException(STRINGS[1]);
		}
		// Only the first source relationship of the worksheet is used.
		String relId = sheetPart.getSourceRelationships().get(0).getId(); 
		
		
		try {
			// Find the sheet id in workbook.xml
			
			for (Sheet sheet : workbookPart.getContents().getSheets().getSheet() ) {
				// Example: if the second sheet entry has this relationship id and sheetId 5, the
				// method returns 5, not 1.
				if (sheet.getId().equals(relId)) {
					resultIndex=sheet.getSheetId();
					break;
				}
			}
			
		} catch (Exception e) {
			throw new OLEException(e);
		}
		
		// A value of -1 means no entry matched, and that is reported as an error.
		if (resultIndex==-1) {
			throw new OLEException(STRINGS[0] + sheetPart.getPartName().getName() + STRINGS[2] + relId);
		}
		
		return resultIndex;
		
	}
	
	
	/**
	 * Adds one image shape at the given anchor to the worksheet's VML drawing and relates the
	 * image to both the VML part and the worksheet. The mime type may be null, in which case the
	 * library detects the image type.
	 */
	protected void embedLegacyImage(OleObjectBuilder oleObjectBuilder, WorksheetPart sheet, 
			int[] anchor, 
			byte[] imageBytes, String mime) 
					throws InvalidFormatException, Exception, OLEException  { 
		 
		
		
		Worksheet ws = sheet.getContents();
		CTLegacyDrawing legacyDrawing = ws.getLegacyDrawing();
		
		VMLPart vmlPart = null;
        
        
        String legacyDrawingRelationshipId = null;
        if (legacyDrawing==null) {
        	vmlPart = new VMLPart();
			sheet.addTargetPart(vmlPart, RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);
        	
        	// The id is read after addTargetPart, because only then does the VML part have a
        	// source relationship.
        	legacyDrawingRelationshipId = vmlPart.getSourceRelationship().getId();
        	
			BinaryPartAbstractImage imagePart;			
			if (mime==null) {
				imagePart = BinaryPartAbstractImage.createImagePart(sheet.getPackage(), vmlPart, imageBytes );
			} else {
				imagePart = BinaryPartAbstractImage.createImagePart(sheet.getPackage(), vmlPart, imageBytes, mime );
			}
			
			String imageRelId = imagePart.getSourceRelationship().getId();				
			
			// setShape writes the first shape into a new part; the existing-part branch uses
			// appendShape instead.
			oleObjectBuilder.setShape(vmlPart, imageRelId, anchor, null);

			sheet.addTargetPart(imagePart);
			
        	// Without this element the worksheet would not point at the new VML part; its id is
        	// the sheet-to-VML relationship captured above.
        	CTLegacyDrawing newLegacyDrawing = smlFactory.createCTLegacyDrawing();
        	newLegacyDrawing.setId(legacyDrawingRelationshipId);
        	ws.setLegacyDrawing(newLegacyDrawing);
        	
		} else {
			// Already exists.
			// Append this image to it, with next relationship			
			
			legacyDrawingRelationshipId = legacyDrawing.getId();
			// The existing VML part is found through the relationship id stored in the
			// legacyDrawing element.
			vmlPart = (VMLPart)sheet.getRelationshipsPart(false).getPart(legacyDrawingRelationshipId);
			
			BinaryPartAbstractImage imagePart;			
			if (mime==null) {
				imagePart = BinaryPartAbstractImage.createImagePart(sheet.getPackage(), vmlPart, imageBytes );
			} else {
				imagePart = BinaryPartAbstractImage.createImagePart(sheet.getPackage(), vmlPart, imageBytes, mime );
			}
			
			String imageRelId = imagePart.getSourceRelationship().getId();				
		
			oleObjectBuilder.appendShape(vmlPart, imageRelId, anchor, null);		
			
			sheet.addTargetPart(imagePart);
			
		}
                
	}
	
}
