/*
 * Tests AnswerDocRegistry against newly created docx4j packages. Answer documents with the same
 * answers root share one custom XML part in the target package. A document with another root gets
 * its own part, which is still found by item id after a save and reload. A part handed in from a
 * previous run is reused and linked from the target's main document part.
 */
package com.seltario.merge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.CustomXmlDataStoragePart;
import org.docx4j.openpackaging.parts.CustomXmlPart;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class AnswerDocRegistryTest {

	/**
	 * Root element name that the registry uses as the map key for answer parts.
	 */
	private static final QName ANSWERS = new QName("http://opendope.org/answers", "answers");

	/**
	 * Builds an answers document with one answer per id, using the id as both the attribute and
	 * the text; answers("a", "b") gives two answer elements.
	 */
	private static Document answers(String... ids) throws Exception {
		StringBuilder xml = new StringBuilder("<oda:answers xmlns:oda=\"http://opendope.org/answers\">");
		for (String id : ids) {
			xml.append("<oda:answer id=\"").append(id).append("\">").append(id).append("</oda:answer>");
		}
		xml.append("</oda:answers>");
		return answerDoc(xml.toString());
	}

	private static Document answerDoc(String xml) throws Exception {
		return XmlUtils.getDocumentBuilderFactory().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Casts to CustomXmlDataStoragePart, so any other part type throws ClassCastException.
	 */
	private static int answerCount(CustomXmlPart part) throws Exception {
		return ((CustomXmlDataStoragePart) part).getData().getDocument().getDocumentElement()
				.getElementsByTagNameNS(ANSWERS.getNamespaceURI(), "answer").getLength();
	}

	@Test
	void firstAnswersMakeOnePartInTheMergedDocument() throws Exception {
		WordprocessingMLPackage target = WordprocessingMLPackage.createPackage();
		// Null means there are no parts from a previous run.
		AnswerDocRegistry registry = new AnswerDocRegistry(target, null);

		CustomXmlPart part = registry.add(answers("a"));
		CustomXmlPart again = registry.add(answers("a", "b"));

		assertSame(part, again);
		assertSame(target, ((CustomXmlDataStoragePart) part).getPackage());
		// Two answers, not three, after adding "a" and then "a", "b", shows that "a" is held only
		// once.
		assertEquals(2, answerCount(part));
		assertEquals(Map.of(ANSWERS, part), registry.getAnswerDomDocs());
	}

	@Test
	void madePartIsFoundByTheItemIdABindingNames() throws Exception {
		WordprocessingMLPackage target = WordprocessingMLPackage.createPackage();
		AnswerDocRegistry registry = new AnswerDocRegistry(target, null);
		registry.add(answers("a"));
		CustomXmlPart other = registry.add(answerDoc("<x:other xmlns:x=\"urn:x\"/>"));

		// The package keys storage parts by item id in lower case, so the id is lowercased before
		// the lookup.
		String storeItemId = other.getItemId().toLowerCase();
		assertSame(other, target.getCustomXmlDataStorageParts().get(storeItemId));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The save and reload check that both parts survive serialization, one per root name.
		target.save(out);
		WordprocessingMLPackage reloaded = WordprocessingMLPackage.load(new ByteArrayInputStream(out.toByteArray()));
		assertEquals(2, reloaded.getCustomXmlDataStorageParts().size());
		assertEquals("other", ((CustomXmlDataStoragePart) reloaded.getCustomXmlDataStorageParts().get(storeItemId))
				.getData().getDocument().getDocumentElement().getLocalName());
	}

	@Test
	void answerPartFromAPreviousRunIsReused() throws Exception {
		WordprocessingMLPackage previous = WordprocessingMLPackage.createPackage();
		CustomXmlPart handedIn = new AnswerDocRegistry(previous, null).add(answers("a"));
		// Stands in for the part map a previous run hands over, keyed by the answers root.
		Map<QName, CustomXmlPart> fromPreviousRun = new HashMap<>();
		fromPreviousRun.put(ANSWERS, handedIn);

		WordprocessingMLPackage target = WordprocessingMLPackage.createPackage();
		CustomXmlPart part = new AnswerDocRegistry(target, fromPreviousRun).add(answers("b"));

		assertSame(handedIn, part);
		// The reused part was made in another package, so the test checks that the target's main
		// document part has a relationship pointing to it.
		assertTrue(target.getMainDocumentPart().getRelationshipsPart().getRelationships().getRelationship().stream()
				.anyMatch(r -> target.getMainDocumentPart().getRelationshipsPart().getPart(r) == handedIn));
		assertEquals(2, answerCount(part));
	}
}
