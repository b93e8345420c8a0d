package com.seltario.merge;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.xml.namespace.QName;

import org.docx4j.customXmlProperties.DatastoreItem;
import org.docx4j.model.datastorage.CustomXmlDataStorage;
import org.docx4j.model.datastorage.CustomXmlDataStorageImpl;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.CustomXmlDataStoragePart;
import org.docx4j.openpackaging.parts.CustomXmlDataStoragePropertiesPart;
import org.docx4j.openpackaging.parts.CustomXmlPart;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The answer parts (OpenDoPE answers, as custom XML) of a merged document: one
 * part per root element, collecting the answers of every range.
 */
public class AnswerDocRegistry {

	private final WordprocessingMLPackage target;

	private final Map<QName, CustomXmlPart> answerParts = new HashMap<>();

	/**
	 * @param target the merged document
	 * @param answerDomDocs answer parts from a previous run, by root element, to
	 *            add to; or null
	 */
	public AnswerDocRegistry(WordprocessingMLPackage target, Map<QName, CustomXmlPart> answerDomDocs) {
		this.target = target;
		if (answerDomDocs != null) {
			answerParts.putAll(answerDomDocs);
		}
	}

	/**
	 * Adds a range's answers to the answer part for their root element, which
	 * is created in the merged document on first use, with a new item id. An
	 * answer (a child of the root) whose id the part holds already is not
	 * added again.
	 *
	 * @return the answer part
	 */
	public CustomXmlPart add(Document answers) throws Docx4JException {
		Element root = answers.getDocumentElement();
		QName name = new QName(root.getNamespaceURI(), root.getLocalName());
		CustomXmlDataStoragePart part = (CustomXmlDataStoragePart) answerParts.get(name);
		if (part == null) {
			part = new CustomXmlDataStoragePart(target.getParts());
			CustomXmlDataStorage data = new CustomXmlDataStorageImpl();
			data.setDocument((Document) answers.cloneNode(true));
			part.setData(data);
			target.getMainDocumentPart().addTargetPart(part, RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);
			// the item id that a w:dataBinding's storeItemID names the part by
			CustomXmlDataStoragePropertiesPart props = new CustomXmlDataStoragePropertiesPart(
					new PartName(part.getPartName().getName().replace("item", "itemProps")));
			props.setJaxbElement(new DatastoreItem());
			props.getJaxbElement().setItemID("{" + UUID.randomUUID().toString().toUpperCase() + "}");
			part.addTargetPart(props);
			target.getCustomXmlDataStorageParts().put(part.getItemId().toLowerCase(), part);
			answerParts.put(name, part);
			return part;
		}
		if (part.getPackage() != target) {
			target.getMainDocumentPart().addTargetPart(part, RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);
		}
		Document existing = part.getData().getDocument();
		Element existingRoot = existing.getDocumentElement();
		for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element && !hasAnswer(existingRoot, ((Element) child).getAttribute("id"))) {
				existingRoot.appendChild(existing.importNode(child, true));
			}
		}
		return part;
	}

	private static boolean hasAnswer(Element root, String id) {
		if (id.isEmpty()) {
			return false;
		}
		for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element && id.equals(((Element) child).getAttribute("id"))) {
				return true;
			}
		}
		return false;
	}

	/** @return the answer parts by root element, to hand to the next run */
	public Map<QName, CustomXmlPart> getAnswerDomDocs() {
		return Collections.unmodifiableMap(answerParts);
	}
}
