/*
 * Adds OLE objects to worksheets of a SpreadsheetML package, either embedding document bytes as a
 * binary part or linking to an external file path. Both public entry points funnel into one
 * private method. That method rejects unsupported types and supplies a placeholder preview when no
 * image is given. It then reuses or builds a binary part, attaches it to the sheet by
 * relationship, places the preview and appends a CTOleObject to the sheet's oleObjects list. Error
 * texts come from a static table filled once at class initialisation.
 */
package com.seltario.ole;

import com.seltario.ole.codec.EmbeddingPlaceholder;
import com.seltario.ole.embedding.OleObjectBuilder;
import com.seltario.ole.pdf.PdfOleHelperXlsx;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.docx4j.openpackaging.packages.SpreadsheetMLPackage;
import org.docx4j.openpackaging.parts.SpreadsheetML.WorkbookPart;
import org.docx4j.openpackaging.parts.SpreadsheetML.WorksheetPart;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPart;
import org.docx4j.openpackaging.parts.WordprocessingML.OleObjectBinaryPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xlsx4j.sml.CTOleObject;
import org.xlsx4j.sml.CTOleObjects;
import org.xlsx4j.sml.Worksheet;

public class OleHelperXlsx extends XlsxOleHelper {

	protected static Logger logger2;

	/*
	 * default container for local messages 
	 */
	private static final String[] messages;

	static {
		// the messages are stored encoded, packed in length-prefixed segments
		String[] decoded = new String[4];
		int count = 0;
		// Each call fills consecutive slots and returns the next free index, so the second call
		// appends after the first; the char argument is the length of that call's first segment.
		count = unpack("", '\u001c', decoded, count);
		unpack("", '\b', decoded, count);
		// Slots used below: 0 when the package has no workbook part, 1 for a rejected embedding
		// type, 2 as the prefix of an external link target, 3 when the placeholder image cannot be
		// rendered.
		messages = decoded;
		logger2 = LoggerFactory.getLogger(PdfOleHelperXlsx.class);
	}

	/**
	 * Walks packed as segments: the first is firstLength chars long, and every later one is
	 * preceded by a single char whose code gives its length. Each segment is decoded into
	 * target[index++], and the index after the last written slot is returned.
	 */
	private static int unpack(String packed, int firstLength, String[] target, int index) {
		int length = firstLength;
		int pos = 0;
		while (true) {
			target[index++] = decode(packed.substring(pos, pos + length));
			pos += length;
			// Ends only when the position reaches or passes the end, so the packed text must
			// finish on a segment boundary.
			if (pos >= packed.length()) {
				return index;
			}
			length = packed.charAt(pos);
			pos++;
		}
	}

	/**
	 * XORs each char with a mask chosen by its position modulo 7, so applying it twice restores
	 * the input; the result is interned.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 7) {
			case 0:
				mask = 4;
				break;
			case 1:
				mask = 27;
				break;
			case 2:
				mask = 4;
				break;
			case 3:
				mask = 49;
				break;
			case 4:
				mask = 16;
				break;
			case 5:
				mask = 115;
				break;
			default:
				mask = 45;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	public OleHelperXlsx(SpreadsheetMLPackage pkg) {
		super(pkg);
	}
	
	/**
	 * A null yourContent sends this down the external-link path, and a null imageBytes gets a
	 * generated preview.
	 */
	public void embed( WorksheetPart sheet, 
			int[] anchorLocation,
			byte[] yourContent,
			byte[] imageBytes, String mime, EmbeddingType embeddingType, String caption, String filepath, String command ) throws OLEException{
		
		addOleObject(sheet, anchorLocation, 
				yourContent, //content
				imageBytes, mime, //preview image
				null,
				embeddingType, caption, filepath, //meta-info
				command
				);
		
	}
	
	// adds an OLE object linked to an external file
	public void link( WorksheetPart sheet, 
			int[] anchorLocation,
			byte[] imageBytes, 
			String mime, 
			EmbeddingType embeddingType, 
			String caption, 
			String filepath ) throws OLEException  {
		
		// Null content is what selects the external-link branch in addOleObject; links store no
		// command.
		addOleObject(sheet, anchorLocation, 
				null, //content
				imageBytes, mime, //preview image
				null,
				embeddingType, caption, filepath, //meta-info
				null
				);
		
	}

	
	/**
	 * Adds an OLE object to the sheet.
	 * 
	 * If documentBytes is null, an external link to originalFilePath is created.
	 * If imageBytes is null, a placeholder preview image is generated.
	 * 
	 * @param oleObjectManagerName  not used
	 */
	private void addOleObject(WorksheetPart sheet, 
			int[] anchor,
			byte[] documentBytes,
			// for putting in frontend sheet:
			byte[] imageBytes, String mime,  // use these if present
			String oleObjectManagerName,
			EmbeddingType embeddingType,
			String objectDesc,
			String originalFilePath,
			String command
			) throws OLEException {

		// The throw happens before the try block, so a rejected type leaves the package untouched
		// and is not logged.
		if (embeddingType == null || embeddingType.equals(EmbeddingType.PDF)
				|| embeddingType.equals(EmbeddingType.ODP)
				|| embeddingType.equals(EmbeddingType.ODS)
				|| embeddingType.equals(EmbeddingType.ODT)) {
			
			throw new OLEException(messages[1]);
		}

		try {


			// The same identifier is used for the external link and for a link object.
			String applicationIdentifier = embeddingType.getApplicationIdentifier();
			
			WorkbookPart workbookPart = this.spreadsheetPackage.getWorkbookPart();

			if (workbookPart==null) {
				throw new OLEException(messages[0]);
			}
			
			boolean isExternalLink=false;
			String embeddedRelsId=null;
			// The generated image replaces both bytes and MIME type, so a caller-supplied mime is
			// ignored when imageBytes is null.
			if (imageBytes==null) {
				
				// generate our own "preview" image

				EmbeddingPlaceholder placeholder = new EmbeddingPlaceholder();
				try {
					imageBytes = placeholder.renderEmbedding(embeddingType, objectDesc);
				} catch (IOException e) {
					throw new OLEException(messages[3], e);
				}						
				mime=placeholder.getMimeType();
			}
			
			if (documentBytes==null) {
				
				isExternalLink=true;

				// The link is registered on the workbook part rather than the sheet, and
				// embeddedRelsId stays null.
				OleObjectBuilder.addExternalLink(workbookPart, messages[2] + originalFilePath, applicationIdentifier);
				
			} else {
										
				// A non-null result is reused as is, skipping creation and population of a new
				// part.
				BinaryPart part = OlePartLookup.find(OlePartLookup.PackageRoot.xl, embeddingType, documentBytes);
								
				if (part==null) {

					// A new part is set up for the type first, then filled with content and
					// metadata, and gets its header stream last.
					part = OleEmbedding.createBinaryPart();
					OleEmbedding embedding = new OleEmbedding((OleObjectBinaryPart) part);
					
					embedding.writeEmbedding(embeddingType);						
					embedding.replaceEmbedding(objectDesc, originalFilePath, command, documentBytes);
						
					try {
						embedding.writeHeaderStream(true);
					} catch (FileNotFoundException e) {
						// no obvious need to fail here
					}
				}
				
				// Create new relationship of the right type
				Relationship rel = sheet.addTargetPart(
						part, 
						RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);
				// This id ties the sheet to the binary part and is what buildObject stores in the
				// OLE object entry.
				embeddedRelsId = rel.getId();
				
			}
			
			// The shape id seeds the builder that creates both the preview shape and the OLE
			// object entry.
			long shapeID = findSheetId(sheet);
			
			OleObjectBuilder builder = new OleObjectBuilder(shapeID);

			// places the preview image on the sheet
			embedLegacyImage(builder, sheet, anchor, imageBytes, mime);
			
			Worksheet worksheet = sheet.getContents();
			CTOleObjects oleObjects = worksheet.getOleObjects();
			// A sheet with no OLE objects yet has no container, so one is created and attached
			// before appending.
			if (oleObjects==null) {
				oleObjects = smlFactory.createCTOleObjects();
				sheet.getContents().setOleObjects(oleObjects);
			}
			
			CTOleObject oleObject;
			if (isExternalLink) {
				oleObject = builder.newLinkObject(applicationIdentifier, 1);
			} else {
				oleObject = builder.buildObject(embeddingType, embeddedRelsId, true);
			}
			
			oleObjects.getOleObject().add( oleObject );

			return;
			
		} catch (OLEException e) {
			// Avoid wrapping
			logger2.error(e.getMessage(), e);
			// Rethrown unchanged so callers keep the original message; every other exception is
			// logged and then wrapped.
			throw e;
		} catch (Exception e) {
			logger2.error(e.getMessage(), e);
			throw new OLEException(e);
		}

		
	}

}
