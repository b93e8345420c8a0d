package com.seltario.ole;

import java.util.Locale;

import org.docx4j.org.apache.poi.hpsf.ClassIDPredefined;

/**
 * The kinds of file that can be embedded or linked, each with the OLE ProgID and
 * class id Office uses for it. Kinds that no Office application serves are
 * embedded through the OLE1 packager ("Package").
 */
public enum EmbeddingType {

	DOC("Word.Document.8", ClassIDPredefined.WORD_V8, "Document"),
	DOCX("Word.Document.12", ClassIDPredefined.WORD_V12, "Document"),
	PPT("PowerPoint.Show.8", ClassIDPredefined.POWERPOINT_V8, "Presentation"),
	PPTX("PowerPoint.Show.12", ClassIDPredefined.POWERPOINT_V12, "Presentation"),
	VSD("Visio.Drawing.11", ClassIDPredefined.VISIO_V10, "Drawing"),
	VSDX("Visio.Drawing.15", ClassIDPredefined.VISIO_V10, "Drawing"),
	VSDM("Visio.Drawing.15", ClassIDPredefined.VISIO_V10, "Drawing"),
	XLS("Excel.Sheet.8", ClassIDPredefined.EXCEL_V8, "Worksheet"),
	XLSX("Excel.Sheet.12", ClassIDPredefined.EXCEL_V12, "Worksheet"),
	PDF("AcroExch.Document.DC", ClassIDPredefined.PDF, "Acrobat Document"),
	ODP("PowerPoint.OpenDocumentPresentation.12", "{C282417B-2662-44B8-8A94-3BFF1F2B5CE3}", "Presentation"),
	ODS("Excel.OpenDocumentSpreadsheet.12", ClassIDPredefined.EXCEL_V14_ODS.getClassID().toString(), "Worksheet"),
	ODT("Word.OpenDocumentText.12", "{1B261B22-AC6A-4E68-A870-AB5080E8687B}", "Document"),
	MMAP,
	MSG,
	MPP("MSProject.Project.9", "{74B78F3A-C8C8-11D1-BE11-00C04FB6FAF1}", "Project"),
	ONE,
	ONE_PKG,
	TXT,
	CSV,
	XML,
	HTML,
	MHT,
	ZIP,
	MOV,
	WAV,
	WMV;

	private final String progId;
	private final String clsid;
	private final String name;

	/** A kind embedded through the OLE1 packager. */
	EmbeddingType() {
		this("Package", ClassIDPredefined.OLE_V1_PACKAGE, "Packager Shell Object");
	}

	EmbeddingType(String progId, ClassIDPredefined classId, String name) {
		this(progId, classId.getClassID().toString(), name);
	}

	EmbeddingType(String progId, String clsid, String name) {
		this.progId = progId;
		this.clsid = clsid;
		this.name = name;
	}

	/**
	 * @return the OLE ProgID of the application that opens this kind
	 */
	public String getProgId() {
		return progId;
	}

	/**
	 * @return the ProgID a link to a file of this kind names
	 */
	public String getApplicationIdentifier() {
		return progId;
	}

	/**
	 * @return the class id of the OLE server, in braces
	 */
	public String getClsid() {
		return clsid;
	}

	/**
	 * @return the name of the OLE object, as p:oleObj carries it
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the file name of the compound-file template for this kind
	 */
	public String getResourceName() {
		return name().toLowerCase(Locale.ROOT) + ".bin";
	}
}
