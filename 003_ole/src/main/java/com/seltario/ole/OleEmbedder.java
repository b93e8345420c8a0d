/*
 * Inserts OLE objects into a Word document's main part with docx4j, each as a run inside a new
 * paragraph. The constructor first scans the existing content for a VML shapetype with a fixed id,
 * then checks the license state and product, and throws if either fails. insertOleParagraph builds
 * the run through createRun and populateRun, which asks OleObjectFactory for the object and, for
 * links, rewrites its first OLE object. A static string table, filled once per class load,
 * supplies resource paths, digests, messages and field values shared by these steps.
 */
package com.seltario.ole;

import com.seltario.enterprise.license.LicenseStatus;
import com.seltario.enterprise.license.SeltarioLicenseException;
import com.seltario.enterprise.license.Product;
import com.seltario.enterprise.license.internal.LicenseManager;
import com.seltario.ole.embedding.OleObjectFactory;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.JAXBException;

import java.io.InputStream;
import java.security.MessageDigest;
import java.util.List;

import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.relationships.Relationship;
import org.docx4j.vml.CTShapetype;
import org.docx4j.vml.officedrawing.CTOLEObject;
import org.docx4j.vml.officedrawing.STOLELinkType;
import org.docx4j.vml.officedrawing.STOLEType;
import org.docx4j.vml.officedrawing.STOLEUpdateMode;
import org.docx4j.wml.CTObject;
import org.docx4j.wml.P;
import org.docx4j.wml.R;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Inserts OLE objects into the main document part of a
 * WordprocessingML package.
 *
 * @see WordprocessingMLPackage
 */
public class OleEmbedder {

	protected static Logger log = LoggerFactory.getLogger(OleEmbedder.class);

	/**
	 * Set once by the constructor; mainPart's content list is where every paragraph is inserted.
	 */
	protected WordprocessingMLPackage wordprocessingPackage;
	protected MainDocumentPart mainPart;

	/**
	 * Shapetype detection runs before the license checks, and a failed check throws from the
	 * constructor, so no usable instance is returned.
	 */
	@SuppressWarnings("javadoc")
	public OleEmbedder(
			final WordprocessingMLPackage wordprocessingPackage) {

		this.wordprocessingPackage = wordprocessingPackage;

		mainPart = this.wordprocessingPackage.getMainDocumentPart();

		detectShapetype(mainPart);

		checkLicense();
		LicenseManager.checkProduct(Product.OLE);
	}

	/**
	 * Null until the first isLicensed call; a false result is cached as well, so later
	 * constructors fail without rereading the resources.
	 */
	private static volatile Boolean licensed = null;

	static boolean isLicensed() {

		if (licensed == null) {
			// The first resource must exist and match its digest; the second passes when absent
			// but must match when present, and is read only if the first passed.
			boolean valid = verifyResource(strings[3], strings[8], true) &&
					verifyResource(strings[10], strings[5], false);
			licensed = valid ? true : false;
		}

		return licensed;
	}

	/**
	 * Reads the resource through LicenseManager's class, digests it with the algorithm named in
	 * the table, and compares lowercase hex. For example, byte 0xA3 gives digits a and 3, since
	 * the shift is masked to four bits despite sign extension.
	 */
	private static boolean verifyResource(final String u, final String h, final boolean invert) {
		try (final InputStream s = LicenseManager.class.getResourceAsStream(u)) {
			if (s != null) {
				final byte[] d = MessageDigest.getInstance(strings[11])
						.digest(s.readAllBytes());
				final StringBuilder b = new StringBuilder(d.length * 2);
				for (final byte x : d) {
					b.append(Character.forDigit(x >> 4 & 0xf, 16))
							.append(Character.forDigit(x & 0xf, 16));
				}
				return h.contentEquals(b);
			}
		} catch (final Exception r) {
			return false;
		}
		// Reached only when the resource is absent.
		return !invert;
	}

	@SuppressWarnings("javadoc")
	private static void checkLicense() {
		// checkLicense declares no throws clause, so this exception is unchecked and propagates
		// out of the constructor.
		if( !isLicensed() ) {
			throw new SeltarioLicenseException(LicenseStatus.INVALID, strings[9]);
		}
	}

	/**
	 * Returns null when there is no notice text or the XML will not unmarshal, and
	 * insertOleParagraph then skips the extra paragraph.
	 */
	private static P loadProductParagraph() {
	    final String key = LicenseManager.getNoticeText(Product.OLE);
	    if (key == null) return null;

	    try {
	        final String wrappedXml = String.format(strings[2],
	            key.replace("", strings[0])
	               .replace("", strings[4])
	               .replace("", strings[7])
	        );
	        
	        final Object unmarshalled = XmlUtils.unmarshalString(wrappedXml);
	        return (P) unmarshalled;
	    } catch (final JAXBException e) {
	        log.error(e.getMessage(), e);
	        return null;
	    }
	}

	/**
	 * Twelve entries, filled by the static block below and indexed directly elsewhere.
	 */
	private static final String[] strings;

	// Decodes the string table from two encoded blocks of length-prefixed segments
	static {
		final String[] arr = new String[12];
		int index = 0;

		String codedStr = "";
		int codedLen = codedStr.length();
		// The first segment's length is fixed; each later length is the character that follows the
		// previous segment.
		int segmentLen = 5;
		int i = -1;
		boolean lastBlock = false;

		while (true) {
			// Moves past the length character, or from -1 to 0 at the start of a block.
			i++;
			final char[] chars = codedStr.substring(i, i + segmentLen).toCharArray();
			int j = 0;
			do {
				int k;
				// The key cycles through seven values by position, restarting for every segment.
				switch (j % 7) {
					case 0: k = 3; break;
					case 1: k = 42; break;
					case 2: k = 75; break;
					case 3: k = 44; break;
					case 4: k = 34; break;
					case 5: k = 52; break;
					default: k = 75; break;
				}
				chars[j] = (char) (chars[j] ^ k);
				j++;
			} while (j < chars.length);
			arr[index++] = new String(chars).intern();
			if ((i += segmentLen) < codedLen) {
				segmentLen = codedStr.charAt(i);
				continue;
			}
			// After the first block runs out, a second block is read with an initial length of 16,
			// and the loop ends after it.
			if (lastBlock) {
				break;
			}
			codedStr = "";
			codedLen = codedStr.length();
			segmentLen = 16;
			i = -1;
			lastBlock = true;
		}

		strings = arr;
	}

	/**
	 * Passed to OleObjectFactory for every object created.
	 */
	protected boolean shapetypeMissing;

	/**
	 * We need to know this, so we know whether to add a shapetype
	 * to the OLE objects we create.
	 *
	 * @param part
	 */
	private void detectShapetype(final MainDocumentPart part) {

		ShapetypeFinder finder = new ShapetypeFinder();
		// The walker runs while the TraversalUtil is constructed, so the flag is final once it
		// returns.
		new org.docx4j.TraversalUtil(part.getContent(), finder);

		shapetypeMissing = !finder.shapetypeFound;
	}

	static class ShapetypeFinder extends org.docx4j.TraversalUtil.CallbackImpl {

		boolean shapetypeFound = false;

	    private static final String shapetypeId;

		static {
		    // Built with the same seven-value cycling key scheme as the string table, but with
		    // different key values.
		    final char[] chars = "".toCharArray();
		    int i = 0;
		    do {
		        final char old = chars[i];
		        final int key;
		        switch (i % 7) {
		            case 0: key = 13; break;
		            case 1: key = 86; break;
		            case 2: key = 52; break;
		            case 3: key = 9; break;
		            case 4: key = 29; break;
		            case 5: key = 3; break;
		            default: key = 114; break;
		        }
		        chars[i] = (char) (old ^ key);
		        i++;
		    } while (i < chars.length);
		    shapetypeId = new String(chars).intern();
		}

		@Override
		public List<Object> apply(final Object o) {
			// Only shapetype nodes are checked; the return value is not used by the walker.
			if( o instanceof CTShapetype) {
				CTShapetype ct = (CTShapetype)o;
				if (ct.getVmlId().equals(shapetypeId)) {
					shapetypeFound = true;
				}
			}
			return null;
		}

	    @SuppressWarnings("unchecked")
	    @Override
	    public void walkJAXBElements(final Object parent) {

		List<Object> children = getChildren(parent);

		if (children != null) {

		    for (final Object child: children) {

			    Object o = XmlUtils.unwrap(child);

			    apply(o);

			    // Stops the current level as soon as a match is seen, and shouldTraverse stops
			    // further descent.
			    if (this.shapetypeFound) {
			    	return;
			    }

	            if (shouldTraverse(o)) {
	                walkJAXBElements(o);
	            }
	        }
	    }
	    }

		@Override
		public boolean shouldTraverse(final Object o) {
			return !shapetypeFound;
		}
	}

	/**
	 * Creates a paragraph holding a run with the OLE object and inserts
	 * that paragraph at the index position, or appends it if the index
	 * is negative. A product paragraph, if there is one, is inserted the
	 * same way.
	 *
	 * @throws OLEException
	 */
	protected void insertOleParagraph(final int index,
			final EmbeddingType embeddingType,
			final String style, final boolean link,
			final Relationship oleRelationship, final String imageRelId,
			final boolean icon) throws OLEException {

		// Example with index 3: the OLE paragraph goes to 3, then the product paragraph is
		// inserted at 3, pushing the OLE paragraph to 4.
		P p  = Context.getWmlObjectFactory().createP();

		R run = createRun(embeddingType, style, link, oleRelationship, imageRelId, icon);
		p.getContent().add(run);

		// Add the paragraphs to the document
		if (index >= 0) {
			mainPart.getContent().add(index, p);
		} else {
			mainPart.getContent().add(p);
		}

		P prodPara = loadProductParagraph();
		if (prodPara != null) {
			if (index >= 0) {
				mainPart.getContent().add(index, prodPara);
			} else {
				mainPart.getContent().add(prodPara);
			}
		}
	}

	protected R createRun(EmbeddingType embeddingType,
			final String style,
			final boolean link,
			final Relationship oleRelationship,
			final String imageRelId, final boolean icon)
			throws OLEException {

		R run  = Context.getWmlObjectFactory().createR();

		populateRun( embeddingType,
				style,  link,  oleRelationship,
				imageRelId,  run,
				 icon);

		return run;
	}

	protected void populateRun(EmbeddingType embeddingType,
			final String style,
			final boolean link,
			final Relationship oleRelationship,
			final String imageRelId, R run,
			final boolean icon) throws OLEException {

		// oleRelationship must be non-null because its id is read here.
		JAXBElement<CTObject> o  = OleObjectFactory.createObjectWithType(
				shapetypeMissing, embeddingType, oleRelationship.getId(),
				imageRelId, style, icon);

		run.getContent().add(o);

		// Only the first OLE object child, unwrapped from its JAXB element, becomes a link with
		// always-update mode, metafile rendering, and locked-field and field-code values from the
		// table.
		if (link) {
			CTObject ctObject= o.getValue();

			// Turn the first OLE object into a link
	        CTOLEObject actOLEObject = null;
			for (Object child: ctObject.getAnyAndAny()) {

				Object ctOleObj  = XmlUtils.unwrap(child);
				if (ctOleObj instanceof CTOLEObject) {
					actOLEObject = (CTOLEObject)ctOleObj;
					break;
				}
			}
			actOLEObject.setType(STOLEType.LINK);
			actOLEObject.setUpdateMode(STOLEUpdateMode.ALWAYS);
			actOLEObject.setLinkType(STOLELinkType.ENHANCED_META_FILE);
			actOLEObject.setLockedField(strings[6]);
			actOLEObject.setFieldCodes(strings[1]);
		}
	}
}
