/*
 * Copies docx4j parts, each into a new part of matching type, and adds part graphs into a target
 * package. Each static copy method builds the new part under the source's PartName, deep-copies
 * its content (bytes, JAXB tree, DOM document or custom XML data), then calls
 * PartMerger.renamePart with a fresh PartName of the same text. mergeRelationship stores the map
 * returned by PartMerger.renameDuplicatePart in partNameMap, and mergePart hands that stored map
 * to PartGraphMerger. Log and error texts, and two class names used in type checks, come from the
 * STRINGS table filled once when the class loads.
 */
package com.seltario.merge;

import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.model.datastorage.CustomXmlDataStorage;
import org.docx4j.model.datastorage.CustomXmlDataStorageImpl;
import org.docx4j.openpackaging.contenttype.ContentType;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.CustomXmlDataStoragePart;
import org.docx4j.openpackaging.parts.CustomXmlDataStoragePropertiesPart;
import org.docx4j.openpackaging.parts.DefaultXmlPart;
import org.docx4j.openpackaging.parts.DocPropsCoverPagePart;
import org.docx4j.openpackaging.parts.DrawingML.Chart;
import org.docx4j.openpackaging.parts.DrawingML.ChartColorStylePart;
import org.docx4j.openpackaging.parts.DrawingML.ChartExSpacePart;
import org.docx4j.openpackaging.parts.DrawingML.ChartStylePart;
import org.docx4j.openpackaging.parts.DrawingML.JaxbDmlPart;
import org.docx4j.openpackaging.parts.JaxbXmlPart;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.ThemePart;
import org.docx4j.openpackaging.parts.WordprocessingML.AlternativeFormatInputPart;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPart;
import org.docx4j.openpackaging.parts.WordprocessingML.ImageBmpPart;
import org.docx4j.openpackaging.parts.WordprocessingML.ImageEpsPart;
import org.docx4j.openpackaging.parts.WordprocessingML.ImageGifPart;
import org.docx4j.openpackaging.parts.WordprocessingML.ImageJpegPart;
import org.docx4j.openpackaging.parts.WordprocessingML.ImagePngPart;
import org.docx4j.openpackaging.parts.WordprocessingML.ImageTiffPart;
import org.docx4j.openpackaging.parts.WordprocessingML.MetafileEmfPart;
import org.docx4j.openpackaging.parts.WordprocessingML.MetafileWmfPart;
import org.docx4j.openpackaging.parts.WordprocessingML.ObfuscatedFontPart;
import org.docx4j.openpackaging.parts.XmlPart;
import org.docx4j.openpackaging.parts.opendope.ComponentsPart;
import org.docx4j.openpackaging.parts.opendope.ConditionsPart;
import org.docx4j.openpackaging.parts.opendope.QuestionsPart;
import org.docx4j.openpackaging.parts.opendope.XPathsPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

public class PartCloner {

	/**
	 * Shared by the static copy methods and the instance methods alike.
	 */
	protected static Logger log = LoggerFactory.getLogger(PartCloner.class);

	/**
	 * Written by mergeRelationship and read by mergePart; it is null until mergeRelationship has
	 * run, and each later call replaces it, so mergePart uses the map from the most recent call.
	 */
	Map<PartName,PartName> partNameMap = null;

	/**
	 * Fourteen entries filled by the static initializer; entries 6 and 7 are compared against
	 * class names in copyJaxbXmlPart and copyBinaryPart, the rest are log and exception texts.
	 */
	private static final String[] STRINGS;

	// The strings are stored masked, in chunks; the char following each chunk
	// gives the length of the next one.
	static {
		// count runs on across both loops, so the second group's entries follow straight after the
		// first group's.
		String[] strings = new String[14];
		int count = 0;

		String data = "";
		int dataLength = data.length();
		// No length char comes before the first chunk, so its length is taken from this char
		// constant instead.
		int chunkLength = '?';
		int offset = -1;
		while (true) {
			// offset starts at -1 so the first increment lands on 0; on later passes the increment
			// steps past the length char just read.
			offset++;
			strings[count++] = decode(data.substring(offset, offset + chunkLength));
			offset += chunkLength;
			// The loop stops once a chunk ends at the end of data, because no length char follows
			// the last chunk.
			if (offset < dataLength) {
				chunkLength = data.charAt(offset);
				continue;
			}
			break;
		}

		data = "";
		dataLength = data.length();
		// The second group follows the same layout, with its own constant for the first chunk's
		// length.
		chunkLength = '\n';
		offset = -1;
		while (true) {
			offset++;
			strings[count++] = decode(data.substring(offset, offset + chunkLength));
			offset += chunkLength;
			if (offset < dataLength) {
				chunkLength = data.charAt(offset);
				continue;
			}
			break;
		}

		STRINGS = strings;
	}

	/**
	 * XORs each char with one of seven keys chosen by its index mod 7, so the key sequence repeats
	 * every seven chars; for example index 8 uses the case 1 key. XOR undoes itself, so running
	 * decode on its own output gives back the input, and interning lets equal results share one
	 * String.
	 */
	private static String decode(String chunk) {
		char[] chars = chunk.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 7) {
			case 0:
				key = 27;
				break;
			case 1:
				key = 17;
				break;
			case 2:
				key = 122;
				break;
			case 3:
				key = 72;
				break;
			case 4:
				key = 71;
				break;
			case 5:
				key = 7;
				break;
			default:
				key = 82;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}


	/**
	 * Gathers the parts reachable from partA with PartGraphMerger.collectParts, then adds them to
	 * sourcePkg using partNameMap; any exception is rethrown as InvalidFormatException with the
	 * cause kept.
	 */
	void mergePart(Part partA, WordprocessingMLPackage sourcePkg) throws InvalidFormatException {

		try {
			PartGraphMerger pgm = new PartGraphMerger();
			List<Part> parts = pgm.collectParts(partA);
			pgm.addPartsToPackage(sourcePkg, parts, partNameMap);
		} catch (Exception e) {
			throw new InvalidFormatException(STRINGS[1],  e);
		}

	}

	/**
	 * Renames partA first if its name clashes within sourcePart's relationships, storing the
	 * returned name map for mergePart, then adds partA under sourcePart and returns the
	 * Relationship that PartMerger.addPart creates.
	 */
	Relationship mergeRelationship(Part partA, WordprocessingMLPackage sourcePkg, Part sourcePart ) throws InvalidFormatException {

		log.debug(STRINGS[4] +  partA.getPartName().getName());

		partNameMap = PartMerger.renameDuplicatePart(
				sourcePart.getRelationshipsPart(), partA, sourcePkg);

		return PartMerger.addPart(sourcePkg, sourcePart, partA);
	}


	/**
	 * The instanceof chain is checked top to bottom and the first match wins. The STRINGS[7] test
	 * compares the exact class name, so a subclass does not match it and falls through to no-arg
	 * reflective construction. Only the AlternativeFormatInputPart, exact-name and reflective
	 * branches set the content type here.
	 */
	protected static BinaryPart copyBinaryPart(BinaryPart part) {

		log.debug(STRINGS[9] + part.getClass().getName() );

		BinaryPart newPart = null;
		// The new part starts with the very same PartName object; renamePart below gives it a new
		// PartName built from the same name text.
		PartName newPartName = part.getPartName();
		try {

			if (part instanceof AlternativeFormatInputPart) {
				newPart = new AlternativeFormatInputPart(newPartName);
				newPart.setContentType( new ContentType( part.getContentType() ) );
			} else if (part instanceof ImageEpsPart) {
				newPart = new ImageEpsPart(newPartName);
			} else if (part instanceof ImageGifPart) {
				newPart = new ImageGifPart(newPartName);
			} else if (part instanceof ImageJpegPart) {
				newPart = new ImageJpegPart(newPartName);
			} else if (part instanceof ImagePngPart) {
				newPart = new ImagePngPart(newPartName);
			} else if (part instanceof ImageTiffPart) {
				newPart = new ImageTiffPart(newPartName);
			} else if (part instanceof ObfuscatedFontPart) {
				newPart = new ObfuscatedFontPart(newPartName);
			} else if (part instanceof MetafileEmfPart) {
				newPart = new MetafileEmfPart(newPartName);
			} else if (part instanceof MetafileWmfPart) {
				newPart = new MetafileWmfPart(newPartName);
			} else if (part instanceof ImageBmpPart) {
				newPart = new ImageBmpPart(newPartName);
			} else if (part.getClass().getName().equals(STRINGS[7])) {
				newPart = new BinaryPart(newPartName);
				newPart.setContentType( new ContentType( part.getContentType() ) );
				newPart.setRelationshipType(part.getRelationshipType());
			} else {
				newPart = part.getClass().newInstance();
				newPart.setContentType( new ContentType( part.getContentType() ) );
				newPart.setRelationshipType(part.getRelationshipType());
			}
		} catch (Exception e) {
			log.error(STRINGS[13] + part.getClass().getName() );
			log.warn( e.getMessage() );
			// Fall back to a plain BinaryPart
			log.info(STRINGS[11]);
			try {
				newPart = new BinaryPart(newPartName);
				newPart.setContentType(new ContentType(part.getContentType()));
				newPart.setRelationshipType(part.getRelationshipType());
				log.info(STRINGS[3]);
			} catch (InvalidFormatException e1) {
				log.error(e1.getMessage(), e1);
			}
		}

		// populate the binarydata...
		byte[] bytes = null;
		ByteBuffer bb = part.getBuffer();
		int remaining = bb.limit();
		// The array is sized from the buffer's limit, so the new part is given a freshly allocated
		// array rather than the source's own.
		bytes = new byte[remaining];
		bb.get(bytes);
		newPart.setBinaryData(bytes);

		log.debug(STRINGS[10] + newPart.getClass().getName() );

		// renamePart failures are only printed, and the part is still returned.
		try {
			// Set the name to the old name
			PartMerger.renamePart(newPart, new PartName(part.getPartName().getName()));
		} catch (InvalidFormatException e) {
			e.printStackTrace();
		}

		return newPart;
	}

	/**
	 * Chooses the new part's type with an instanceof chain in which the first match wins, then
	 * deep-copies the JAXB content with a context chosen per type. Any construction failure is
	 * rethrown as InvalidFormatException.
	 */
	protected static JaxbXmlPart copyJaxbXmlPart(JaxbXmlPart part) throws InvalidFormatException {

		log.debug(STRINGS[5] + part.getClass().getName() );

		JaxbXmlPart newPart = null;
		PartName newPartName = part.getPartName();
		try {

			if (part instanceof ComponentsPart) {
				newPart = new ComponentsPart(newPartName);
			} else if (part instanceof ConditionsPart) {
				newPart = new ConditionsPart(newPartName);
			} else if (part instanceof QuestionsPart) {
				newPart = new QuestionsPart(newPartName);
			} else if (part instanceof XPathsPart) {
				newPart = new XPathsPart(newPartName);
				
			} else if (part.getClass().getName().equals(STRINGS[6])) {
				// created by reflection
				Class cls = Class.forName( STRINGS[0] );
				// The constructor is looked up by the runtime class of the PartName, so the loaded
				// class must declare a public constructor taking exactly that type.
				Constructor ctor = cls.getConstructor(newPartName.getClass());
				newPart = (JaxbXmlPart)ctor.newInstance(newPartName);

			} else if (part instanceof DocPropsCoverPagePart) {
				newPart = new DocPropsCoverPagePart(newPartName);
			} else if (part instanceof RelationshipsPart ) {
				// Made through the no-arg constructor, so this part's name comes only from the
				// renamePart call below.
				newPart = part.getClass().newInstance();
			} else if (part instanceof Chart) {
				newPart = new Chart(newPartName);
			} else if (part instanceof ChartColorStylePart) {
				newPart = new ChartColorStylePart(newPartName);
			} else if (part instanceof ChartExSpacePart) {
				newPart = new ChartExSpacePart(newPartName);
			} else if (part instanceof ChartStylePart) {
				newPart = new ChartStylePart(newPartName);
			} else {
				// Needs a public no-arg constructor; otherwise the reflective error is wrapped at
				// the catch below. Only this branch copies the relationship type.
				newPart = part.getClass().newInstance();
				newPart.setRelationshipType(part.getRelationshipType());
			}

		} catch (Exception e) {
			throw new InvalidFormatException(e.getMessage(), e);
		}

		// Relationships, custom XML properties and theme parts are copied with fixed docx4j
		// contexts, and the theme part also gets that context set on it; all other types go
		// through copyJaxbElement.
		if (part instanceof RelationshipsPart) {
			newPart.setJaxbElement(
					XmlUtils.deepCopy(part.getJaxbElement(), Context.jcRelationships));
			
		} else if (part instanceof CustomXmlDataStoragePropertiesPart) {			
			newPart.setJaxbElement(
					XmlUtils.deepCopy(part.getJaxbElement(), Context.jcCustomXmlProperties));
		} else if (part instanceof ThemePart) {			
			newPart.setJAXBContext(Context.jcThemePart);
			newPart.setJaxbElement( 
					XmlUtils.deepCopy(part.getJaxbElement(), Context.jcThemePart));
		} else {
			copyJaxbElement(part, newPart);			
		}
		
		log.debug(STRINGS[12] + newPart.getClass().getName() );
		
		try {
			// Set the name to the old name
			PartMerger.renamePart(newPart, new PartName(part.getPartName().getName()));
		} catch (InvalidFormatException e) {
			// Rename failures here are logged and the copy is still returned.
			log.error(e.getMessage(), e);
		}

		return newPart;
	}
	
	/**
	 * Uses the source's own JAXB context when it has one, else the default deepCopy. MC choice
	 * namespaces are split on spaces and added one by one: "a b" adds a, then b. An empty string
	 * adds none.
	 */
	private static void copyJaxbElement(JaxbXmlPart part, JaxbXmlPart newPart) {
		
		if (part.getJAXBContext()==null) {
			newPart.setJaxbElement(XmlUtils.deepCopy(part.getJaxbElement() ));
		} else {
			newPart.setJaxbElement(XmlUtils.deepCopy(part.getJaxbElement(), part.getJAXBContext() ));	
		}
		
		if (part.getMcChoiceNamespaces().length()>0) {		
			StringTokenizer st = new StringTokenizer(part.getMcChoiceNamespaces(), " ");
			while( st.hasMoreTokens()) {
				newPart.addMcChoiceNamespace(st.nextToken());
			}
			
		}
		
	}		

	/**
	 * Only Chart is built with the part name; every other type uses its no-arg constructor and
	 * copies the relationship type.
	 */
	protected static JaxbDmlPart copyJaxbDmlPart(JaxbDmlPart part) throws InvalidFormatException {
		
		JaxbDmlPart newPart = null;
		try {

			log.debug(STRINGS[9] + part.getClass().getName() );
			PartName newPartName = part.getPartName();
			
			if (part instanceof Chart) {
				newPart = new Chart(newPartName);
			} else {
				newPart = part.getClass().newInstance();
				newPart.setRelationshipType(part.getRelationshipType());
			}

		} catch (Exception e) {
			throw new InvalidFormatException(e.getMessage(), e);
		}

		copyJaxbElement(part, newPart);
		
		log.debug(STRINGS[10] + newPart.getClass().getName() );
		
		try {
			// Set the name to the old name
			PartMerger.renamePart(newPart, new PartName(part.getPartName().getName()));
		} catch (InvalidFormatException e) {
			e.printStackTrace();
		}

		return newPart;
	}	
	
	/**
	 * Only DefaultXmlPart is built with the name and content type; the others use their no-arg
	 * constructor. Both paths copy the relationship type.
	 */
	protected static XmlPart copyXmlPart(XmlPart part) throws InvalidFormatException {

		log.debug(STRINGS[9] + part.getClass().getName() );

		XmlPart newPart = null;
		try {

			if (part instanceof DefaultXmlPart) {
				PartName newPartName = part.getPartName();
				newPart = new DefaultXmlPart(newPartName);
				newPart.setContentType( new ContentType( part.getContentType() ) );
			} else {
				newPart = part.getClass().newInstance();
			}
			newPart.setRelationshipType(part.getRelationshipType());

		} catch (Exception e) {
			throw new InvalidFormatException(e.getMessage(), e);
		}

		Document clonedDocument = null;
		try {
			// cloneNode(true) copies the whole DOM subtree, so later edits to one part's document
			// do not show in the other's.
			clonedDocument = (Document) part.getDocument().cloneNode(true);
		} catch (Docx4JException e) {
			throw new InvalidFormatException(STRINGS[8], e);
		}

		newPart.setDocument( clonedDocument );

		try {
			// Set the name to the old name
			PartMerger.renamePart(newPart, new PartName(part.getPartName().getName()));
		} catch (InvalidFormatException e) {
			e.printStackTrace();
		}

		return newPart;
	}

	/**
	 * Always builds a plain CustomXmlDataStoragePart holding a new CustomXmlDataStorageImpl that
	 * wraps a deep clone of the source document.
	 */
	protected static CustomXmlDataStoragePart
		copyCustomXmlDataStoragePart(CustomXmlDataStoragePart part) throws InvalidFormatException {

		log.debug(STRINGS[9] + part.getClass().getName() );

		CustomXmlDataStoragePart clonedPart = null;
		PartName newPartName = part.getPartName();


		clonedPart = new CustomXmlDataStoragePart(newPartName);

		CustomXmlDataStorage clonedData = new CustomXmlDataStorageImpl();
		Document clonedDocument = null;
		try {
			// A Docx4JException from reading the source document is rethrown as
			// InvalidFormatException with STRINGS[2].
			clonedDocument = (Document) part.getData().getDocument().cloneNode(true);
			clonedData.setDocument(clonedDocument);
		} catch (Docx4JException e) {
			throw new InvalidFormatException(STRINGS[2], e);
		}

		clonedPart.setData(clonedData);

		try {
			// Set the name to the old name
			PartMerger.renamePart(clonedPart, new PartName(part.getPartName().getName()));
		} catch (InvalidFormatException e) {
			e.printStackTrace();
		}

		return clonedPart;
	}


}
