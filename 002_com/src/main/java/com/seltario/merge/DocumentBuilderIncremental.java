package com.seltario.merge;

import com.seltario.enterprise.license.LicenseStatus;
import com.seltario.enterprise.license.SeltarioLicenseException;
import com.seltario.enterprise.license.Product;
import com.seltario.enterprise.license.internal.LicenseManager;
import com.seltario.merge.sdt.SdtContentMerger;

import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Map;

import javax.xml.namespace.QName;

import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.CustomXmlPart;

/**
 * Builds a document incrementally, by appending BlockRanges.
 *
 */
public class DocumentBuilderIncremental extends DocumentBuilder {
	
    private boolean firstRange = true;
    private int blockRangeCount = 1;
    private static volatile Boolean cachedLicenseValid;
    private static final String[] lookupStrings;
	
    static {
		String[] decoded = new String[7];
		int count = 0;
		// Two encoded blocks of segments; the first segment of each block has a
		// fixed length, every later one is preceded by a char giving its length.
		String[] blocks = { "", "" };
		int[] firstLengths = { '@', 't' };
		for (int blockIndex = 0; blockIndex < blocks.length; blockIndex++) {
			String block = blocks[blockIndex];
			int segmentLength = firstLengths[blockIndex];
			int pos = 0;
			while (true) {
				char[] chars = block.substring(pos, pos + segmentLength).toCharArray();
				for (int k = 0; k < chars.length; k++) {
					int key;
					switch (k % 7) {
					case 0:
						key = 29;
						break;
					case 1:
						key = 87;
						break;
					case 2:
						key = 101;
						break;
					case 3:
						key = 127;
						break;
					case 4:
						key = 10;
						break;
					case 5:
						key = 103;
						break;
					default:
						key = 92;
					}
					chars[k] = (char) (chars[k] ^ key);
				}
				decoded[count++] = new String(chars).intern();
				pos += segmentLength;
				if (pos >= block.length()) {
					break;
				}
				segmentLength = block.charAt(pos);
				pos++;
			}
		}
		lookupStrings = decoded;
		cachedLicenseValid = null;
    }
    

	
	/**
	* Create a new blank document to which BlockRanges should be added.
	* 
	*/
	public DocumentBuilderIncremental() {
			
		this( null );
	}
	


	/**
	* Create a new blank document to which BlockRanges should be added.
	* 
	* @param answerDomDocs
	*            docs for storing pt:Answer elements, from previous run if
	*            updating a document
	* 
	*/
    public DocumentBuilderIncremental(Map<QName, CustomXmlPart> answerDomDocs) {
    	this(answerDomDocs, true);
    }
	
	/**
	* Create a new blank document to which BlockRanges should be added.
	* 
	* @param mustRemoveDocDefaults
	*            remove default styles, and doc grid settings.
	* 
	*/
    public DocumentBuilderIncremental(boolean mustRemoveDocDefaults) {
    	this(null, mustRemoveDocDefaults);
    }
	
	/**
	* Create a new blank document to which BlockRanges should be added.
	* 
	* @param answerDomDocs
	*            docs for storing pt:Answer elements, from previous run if
	*            updating a document
	* @param mustRemoveDocDefaults
	*            remove default styles, and doc grid settings.
	* 
	*/
	public DocumentBuilderIncremental(Map<QName, CustomXmlPart> answerDomDocs, boolean mustRemoveDocDefaults) {
		
		// Set flag
		this.removeDocDefaults = mustRemoveDocDefaults;
		
		// Original doc
		try {
			pkgInProgress = createPackage();
		} catch (InvalidFormatException e) {
			// TODO: throw at constructor?
			log.error(e.getMessage(), e);
		}
		
		this.fontTableMerger = new FontTableMerger(pkgInProgress);					
	
		this.answerDocRegistry = new AnswerDocRegistry(pkgInProgress, answerDomDocs);	
		
	}
	
	static boolean isLicensed() {
		Boolean valid = cachedLicenseValid;
		if (valid == null) {
			boolean ok = verifyResourceDigest(lookupStrings[1], lookupStrings[0], true);
			if (ok) {
				ok = verifyResourceDigest(lookupStrings[2], lookupStrings[6], false);
			}
			valid = ok;
			cachedLicenseValid = valid;
		}
		return valid;
	}
	
	/**
	 * Compares the digest of a resource with the expected hex value.
	 * A missing resource gives <code>!resourceRequired</code>.
	 */
	private static boolean verifyResourceDigest(String resourcePath, String expectedDigestHex, boolean resourceRequired) {
		try (InputStream is = LicenseManager.class.getResourceAsStream(resourcePath)) {
			if (is == null) {
				return !resourceRequired;
			}
			MessageDigest digest = MessageDigest.getInstance(lookupStrings[4]);
			byte[] hash = digest.digest(is.readAllBytes());
			StringBuilder hex = new StringBuilder(hash.length * 2);
			for (byte b : hash) {
				hex.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
			}
			return expectedDigestHex.contentEquals(hex);
		} catch (Exception ex) {
			return false;
		}
	}
	
	private static void ensureLicensed() {
		if (!isLicensed()) {
			throw new SeltarioLicenseException(LicenseStatus.INVALID, lookupStrings[5]);
		}
	}
	
/**
	 * Incrementally add (append) range of blocks from a document.
	 * 
	 * @param blockRange
	 * @param lastDocument
	 * @throws InvalidFormatException 
	 */
	public void addBlockRange(BlockRange blockRange, boolean lastDocument) throws InvalidFormatException {
		
		ensureLicensed();
		
		LicenseManager.checkProduct(Product.MERGE_DOCX);

		
		if (firstRange) {
			new MergeDocxStartEvent(
				eventSource).publish();					
			new MergeDocxStartEvent(
				eventSource, blockRange).publish();										
			initPackage(blockRange.getUnderlyingPkg());
			firstRange = false;
		} else {
			new MergeDocxStartEvent(
				eventSource, blockRange).publish();	
						
		}
		
		log.info(lookupStrings[3] + blockRangeCount);

		blockRange.number = blockRangeCount;
				
		try {
			appendBlockRange(blockRange, lastDocument);
		} catch (Docx4JException e) {
			throw new InvalidFormatException(e.getMessage(), e);
		}
		blockRangeCount++;					
		
		new MergeDocxEventFinished(
			eventSource, blockRange).publish();					
	}
	
	public WordprocessingMLPackage finish() {
		if (sdtReplaceEnabled) {
			SdtContentMerger.replaceSdtContent(pkgInProgress.getMainDocumentPart().getJaxbElement());
		}
		new MergeDocxEventFinished(eventSource).publish();
		return pkgInProgress;
	}		
	
	/**
	 * Get the document constructed up to this point.  This gives
	 * you a way to update it yourself, before calling <code>finish()</code>.
	 * 
	 * <p>Eg to do a mail merge like "[audienceid]"<p>
	 * 
	 * <pre>
	 * Map<String, String> mapping = new HashMap<String, String>();
	 * mapping.put("audienceid", "21");
	 * VariablePrepare.prepare(documentBuilder.getPkgInProgress());		
	 * MainDocumentPart documentPart = (MainDocumentPart) documentBuilder.getPkgInProgress().getMainDocumentPart(); 
	 * documentPart.variableReplace(mapping);
	 * </pre>
	 * 
	 * <p>Caution: <code>DocumentBuilder</code> expects this
	 * parts collection to remain constant thereafter!
	 * 
	 * @return the in progress package
	 */
	public WordprocessingMLPackage getPkgInProgress() {
		return pkgInProgress;
	}

}
