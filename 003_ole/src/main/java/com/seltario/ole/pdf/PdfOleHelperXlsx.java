/*
 * Places a PDF in a worksheet as an OLE object that is shown by a picture, either embedding the
 * PDF bytes or linking to the PDF by URL. The public embed methods choose the picture (a rendered
 * first page or a labelled placeholder icon) and pass it to addEmbeddedPdf. That method creates
 * and relates a binary part, fills it through OleEmbedding and OleDocumentHelper, draws the
 * picture with the inherited embedLegacyImage, and appends an oleObject that refers to the
 * relationship id. The link methods go through addLinkedImage, which registers an external link on
 * the workbook and then takes the same picture and oleObjects steps. Both paths log failures and
 * rethrow them as OLEException.
 */
package com.seltario.ole.pdf;

import com.seltario.ole.EmbeddingType;
import com.seltario.ole.OLEException;
import com.seltario.ole.OleEmbedding;
import com.seltario.ole.XlsxOleHelper;
import com.seltario.ole.codec.EmbeddingPlaceholder;
import com.seltario.ole.embedding.OleObjectBuilder;

import java.io.IOException;

import org.docx4j.openpackaging.packages.SpreadsheetMLPackage;
import org.docx4j.openpackaging.parts.SpreadsheetML.WorkbookPart;
import org.docx4j.openpackaging.parts.SpreadsheetML.WorksheetPart;
import org.docx4j.openpackaging.parts.WordprocessingML.OleObjectBinaryPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xlsx4j.sml.CTOleObject;
import org.xlsx4j.sml.CTOleObjects;

/**
 *
 * Utility class for embedding pages of a PDF into a SpreadsheetML package.
 *
 */
public class PdfOleHelperXlsx extends XlsxOleHelper {

	
	/**
	 * Shared by every instance; both private methods log each failure before rethrowing it.
	 */
	protected static Logger log = LoggerFactory.getLogger(PdfOleHelperXlsx.class);
	
	public PdfOleHelperXlsx(SpreadsheetMLPackage mlp) {
		super(mlp);
	}

	/**
	 * Renders the PDF's first page here and passes the bytes and MIME type to embedUsingImage, so
	 * the page is not rendered a second time.
	 */
	public void embed(
			WorksheetPart part,
			int[] anchorLocation,
			byte[] pdfAsByteArray) throws OLEException {
		
		PdfPageImage pageImage = new PdfPageImage(pdfAsByteArray);
		this.embedUsingImage(part, anchorLocation,
				pdfAsByteArray, 
				pageImage.renderPageImage(), pageImage.getMimeType());
	}
	
	/**
	 * A rendering IOException is wrapped with a fixed message from the strings table.
	 */
	public void embedUsingIcon(
			WorksheetPart part,
			int[] anchorLocation,
			byte[] pdfAsByteArray,
			String caption) throws OLEException {
		
		byte[] icon;
		EmbeddingPlaceholder ep = new EmbeddingPlaceholder();
		try {
			icon = ep.renderEmbedding(EmbeddingType.PDF, caption);
		} catch (IOException e) {
			throw new OLEException(strings[4], e);
		}

		addEmbeddedPdf(
				part, anchorLocation,
				pdfAsByteArray, 
				icon, true,
				ep.getMimeType());
	}	

	/**
	 * A null oleImage is allowed: addEmbeddedPdf then renders the first page itself.
	 */
	public void embedUsingImage(
			WorksheetPart part,
			int[] anchorLocation,
			byte[] pdfAsByteArray,
			byte[] oleImage,
			String oleImageMimeType) throws OLEException {
		
		addEmbeddedPdf(
				part, anchorLocation,
				pdfAsByteArray, oleImage, false, oleImageMimeType);
	}

	private void addEmbeddedPdf(
			WorksheetPart part,
			int[] anchorLocation,
			byte[] pdfAsByteArray,
			byte[] oleImage,
			boolean generatedFromIcon,
			String oleImageMimeType) throws OLEException {
		
		try {

			// RENAME_IF_NAME_EXISTS gives the new part a free name when one is already taken, so
			// several PDFs can be embedded in the same sheet; the relationship id returned here is
			// what the oleObject entry points to.
			OleObjectBinaryPart oleObjectBinaryPart = OleEmbedding.createBinaryPart();
			Relationship rel = part.addTargetPart(oleObjectBinaryPart,
					RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);

			// The OLE header is written to the part first, and then the PDF bytes are stored in it
			// with drawAspect set to true.
			new OleEmbedding(oleObjectBinaryPart).writeEmbedding(EmbeddingType.PDF);
			
			OleDocumentHelper.writeDocument(
					oleObjectBinaryPart, pdfAsByteArray, true);
			
			// image
			String mime = null;
			// With no picture given, the first page is rendered and its MIME type is used;
			// oleImageMimeType is used only when a picture is passed in.
			if (oleImage==null) {
				PdfPageImage ppi = new PdfPageImage(pdfAsByteArray);
				oleImage = ppi.renderPageImage();
				mime = ppi.getMimeType();
			} else {
				mime = oleImageMimeType;
			}
							
			
			// One builder serves both the picture and the oleObject entry, which ties the two to
			// the same sheet.
			OleObjectBuilder oleObjectBuilder = new OleObjectBuilder(findSheetId(part));
			this.embedLegacyImage(oleObjectBuilder, part, anchorLocation, oleImage, mime);

			// A worksheet may not yet have an oleObjects list; it is created on the first embed
			// and reused after that.
			CTOleObjects oos = part.getContents().getOleObjects();
			if (oos==null) {
				oos = smlFactory.createCTOleObjects();
				part.getContents().setOleObjects(oos);
			}
			CTOleObject oo = oleObjectBuilder
					.buildObject(EmbeddingType.PDF, rel.getId(), true);
			oos.getOleObject().add(oo);

		} catch (OLEException ole) {
			log.error(ole.getMessage(), ole);
			throw ole;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new OLEException(e);
		}
	}
	
	/**
	 * Links to the PDF at targetURL, displayed as an image of its first page.
	 * 
	 * @param part
	 * @param anchorLocation
	 * @param targetURL
	 * @param pdf
	 * @throws OLEException
	 */
	public void link(
			WorksheetPart part,
			int[] anchorLocation,
			String targetURL,
			byte[] pdf) throws OLEException {

		// Like embed, the first-page image and its MIME type come from a single PdfPageImage
		// render.
		PdfPageImage pageImage = new PdfPageImage(pdf);
		this.linkUsingImage(part, anchorLocation, targetURL, 
				pageImage.renderPageImage(), pageImage.getMimeType());
	}

	
	public void linkUsingIcon(
			WorksheetPart part,
			int[] anchorLocation,
			String targetURL,
			String label) throws OLEException {
		
			byte[] icon;
			EmbeddingPlaceholder ep = new EmbeddingPlaceholder();
			try {
				icon = ep.renderEmbedding(EmbeddingType.PDF, label);
			} catch (IOException e) {
				// Same wrapping as embedUsingIcon, with a different message from the strings
				// table.
				throw new OLEException(strings[0], e);
			}
			
			addLinkedImage(part, anchorLocation, targetURL, icon, true,
					ep.getMimeType());
			
	}
	
	/**
	 * <p>You can pass this any image you like, or for a page in a PDF, you can use
	 * {@link PdfPageImage#renderPageImage} to create an image of one.</p>
	 * 
	 * @param part
	 * @param anchorLocation
	 * @param targetURL
	 * @param oleImage
	 * @throws OLEException
	 */	
	public void linkUsingImage(
			WorksheetPart part,
			int[] anchorLocation,
			String targetURL,
			byte[] oleImage) throws OLEException {
		
		// Passes a null MIME type on to the five-argument overload.
		linkUsingImage(part, anchorLocation, targetURL, oleImage, null);
		
	}
	
	public void linkUsingImage(
			WorksheetPart part,
			int[] anchorLocation,
			String targetURL, 
			byte[] oleImage,
			String oleImageMimeType) throws OLEException {
		
		addLinkedImage(part, anchorLocation, targetURL, oleImage, 
				false, oleImageMimeType);
		
	}
	
	private void addLinkedImage(
			WorksheetPart part,
			int[] anchorLocation,
			String targetURL, 
			byte[] oleImage,
			boolean generatedFromIcon,
			String oleImageMimeType) throws OLEException {
		
		try {

			WorkbookPart wbp = spreadsheetPackage.getWorkbookPart();
			// Linking needs the workbook part to hold the external link, so the call fails before
			// the worksheet is changed.
			if (wbp==null) {
				throw new OLEException(strings[2]);
			}

			// Unlike embedding, the link path has no page to render, so a picture is required.
			if (oleImage==null) {
				throw new OLEException(strings[3]);
			}
			
			// Registers the target URL on the workbook before the picture is drawn and the link
			// object is added.
			OleObjectBuilder.addExternalLink(wbp, targetURL, strings[5]);
			
			// image
			
			OleObjectBuilder oleObjectBuilder = new OleObjectBuilder(findSheetId(part));
			this.embedLegacyImage(oleObjectBuilder, part, anchorLocation, oleImage, oleImageMimeType);

			CTOleObjects oos = part.getContents().getOleObjects();
			if (oos==null) {
				oos = smlFactory.createCTOleObjects();
				part.getContents().setOleObjects(oos);
			}
			// A link object is built from fixed values rather than from a relationship id, since
			// no binary part is created on this path.
			CTOleObject oo = oleObjectBuilder
					.newLinkObject(strings[1], 1);
			oos.getOleObject().add(oo);

		} catch (OLEException ole) {
			log.error(ole.getMessage(), ole);
			throw ole;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new OLEException(e);
		}
	}

	/**
	 * Messages and fixed values looked up by index; filled by the static block below.
	 */
	private static final String[] strings;
	
	static {
		// Each block is a run of masked segments; every segment after the first
		// is preceded by a char holding its length.
		String[] strings0 = new String[6];
		int count = 0;
		String[] blocks = { "", "" };
		for (String block : blocks) {
			int position = 0;
			// Each block starts with this fixed first-segment length; later lengths come from the
			// block.
			int segmentLength = '\u0015';
			while (true) {
				char[] chars = block.substring(position, position + segmentLength).toCharArray();
				for (int index = 0; index < chars.length; index++) {
					int mask;
					switch (index % 7) {
						case 0: mask = 6; break;
						case 1: mask = 96; break;
						case 2: mask = 2; break;
						case 3: mask = 84; break;
						case 4: mask = 89; break;
						case 5: mask = 2; break;
						default: mask = 122; break;
					}
					// The mask repeats every seven chars, for example index 10 gives 10 % 7 = 3
					// and so uses 84.
					chars[index] = (char) (chars[index] ^ mask);
				}
				strings0[count++] = new String(chars).intern();
				position += segmentLength;
				if (position >= block.length()) {
					break;
				}
				// Steps past the length char; the segment counter runs on across both blocks into
				// one array.
				segmentLength = block.charAt(position++);
			}
		}
		strings = strings0;
	}
}
