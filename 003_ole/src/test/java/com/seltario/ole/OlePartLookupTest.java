/*
 * Checks OlePartLookup.find by its results alone. Office Open XML content (DOCX) becomes an
 * embedded package part under the given package root, with its bytes kept. DOC and TXT content
 * yield null.
 */
package com.seltario.ole;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPart;
import org.docx4j.openpackaging.parts.WordprocessingML.EmbeddedPackagePart;
import org.junit.jupiter.api.Test;

class OlePartLookupTest {

	/**
	 * A short fixed byte array that each test passes as the embedded content. The DOCX test
	 * compares it byte for byte with the part's bytes.
	 */
	private static final byte[] CONTENT = { 'P', 'K', 3, 4, 1, 2 };

	@Test
	void officeOpenXmlContentGetsAnEmbeddedPackageUnderTheRoot() throws Exception {
		BinaryPart part = OlePartLookup.find(OlePartLookup.PackageRoot.xl, EmbeddingType.DOCX, CONTENT);

		assertInstanceOf(EmbeddedPackagePart.class, part);
		// The part name joins the "xl" root with an embeddings folder and a .docx file name.
		assertEquals("/xl/embeddings/Microsoft_Word_Document.docx", part.getPartName().getName());
		assertEquals("application/vnd.openxmlformats-officedocument.wordprocessingml.document", part.getContentType());
		assertArrayEquals(CONTENT, part.getBytes());
	}

	@Test
	void otherContentIsLeftToTheOleTemplate() throws Exception {
		// For both types, find returns no part at all under the word root.
		assertNull(OlePartLookup.find(OlePartLookup.PackageRoot.word, EmbeddingType.DOC, CONTENT));
		assertNull(OlePartLookup.find(OlePartLookup.PackageRoot.word, EmbeddingType.TXT, CONTENT));
	}
}
