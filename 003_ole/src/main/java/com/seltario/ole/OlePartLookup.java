package com.seltario.ole;

import org.docx4j.openpackaging.contenttype.ContentType;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPart;
import org.docx4j.openpackaging.parts.WordprocessingML.EmbeddedPackagePart;

/**
 * Finds the part that holds embedded content which Office embeds natively: an
 * Office Open XML file is stored as it is, as an embedded package.
 */
public final class OlePartLookup {

	/** The folder of the package the part goes under. */
	public enum PackageRoot {
		word, xl, ppt
	}

	private OlePartLookup() {
	}

	/**
	 * @return an embedded package part holding the content under
	 *         /root/embeddings/, or null where the content is to be wrapped in
	 *         an OLE object (built from the type's template) or there is no
	 *         content
	 */
	public static BinaryPart find(PackageRoot root, EmbeddingType type, byte[] content) throws InvalidFormatException {
		if (content == null) {
			return null;
		}
		String fileName;
		String contentType;
		switch (type) {
		case DOCX:
			fileName = "Microsoft_Word_Document.docx";
			contentType = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
			break;
		case XLSX:
			fileName = "Microsoft_Excel_Worksheet.xlsx";
			contentType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
			break;
		case PPTX:
			fileName = "Microsoft_PowerPoint_Presentation.pptx";
			contentType = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
			break;
		case VSDX:
			fileName = "Microsoft_Visio_Drawing.vsdx";
			contentType = "application/vnd.ms-visio.drawing";
			break;
		case VSDM:
			fileName = "Microsoft_Visio_Drawing.vsdm";
			contentType = "application/vnd.ms-visio.drawing.macroEnabled.12";
			break;
		default:
			return null;
		}
		EmbeddedPackagePart part = new EmbeddedPackagePart(new PartName("/" + root + "/embeddings/" + fileName));
		part.setContentType(new ContentType(contentType));
		part.setBinaryData(content);
		return part;
	}
}
