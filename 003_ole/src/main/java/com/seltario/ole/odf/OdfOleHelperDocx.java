package com.seltario.ole.odf;

import com.seltario.ole.EmbeddingType;
import com.seltario.ole.OLEException;
import com.seltario.ole.OleEmbedder;
import com.seltario.ole.OleEmbedding;
import com.seltario.ole.codec.EmbeddingPlaceholder;
import com.seltario.ole.codec.ImageIdResolver;
import com.seltario.ole.pdf.OleDocumentHelper;

import java.io.IOException;

import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.openpackaging.parts.WordprocessingML.OleObjectBinaryPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.ObjectFactory;
import org.docx4j.relationships.Relationship;
import org.docx4j.wml.R;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OdfOleHelperDocx extends OleEmbedder {

    protected static Logger logger = LoggerFactory.getLogger(OdfOleHelperDocx.class);
    
	public OdfOleHelperDocx(WordprocessingMLPackage wordMLPackage) {
		super(wordMLPackage);
	}
	
	/**
	 * As a block-level element 
	 * Create an ole embedding shown as an icon with the given caption
	 * 
	 * @param embeddingType
	 * @param odfBytes
	 * @param index
	 * @param caption
	 * @throws OLEException
	 */
	public void embedUsingIcon(EmbeddingType embeddingType, byte[] odfBytes, int index, String caption) throws OLEException {
    	
    	EmbeddingPlaceholder ep = new EmbeddingPlaceholder();
    	byte[] iconBytes;
    	
		try {
			iconBytes = ep.renderEmbedding(embeddingType, caption);
		} catch (IOException ioe) {
			throw new OLEException(messages[4], ioe);
		}
		
		addEmbeddedObject(embeddingType, index, odfBytes, null, iconBytes, true, ep.getMimeType(), ep.getStyle());

    }
    	
	public void embedEditInPlace(EmbeddingType embeddingType, byte[] odfBytes, int index, byte[] imageBytes) throws OLEException {
    	
    	if (imageBytes==null) {
    		EmbeddingPlaceholder ep = new EmbeddingPlaceholder();
			try {
				imageBytes = ep.renderEmbedding(embeddingType, null);
			} catch (IOException ioe) {
				throw new OLEException(messages[3], ioe);
			}
    	}
		
		addEmbeddedObject(embeddingType, index, odfBytes, null, imageBytes, false, null, null);
    	
    }
    
	public void linkUsingIcon(EmbeddingType embeddingType, String targetURL, int index, String caption) throws OLEException {
    	
    	EmbeddingPlaceholder ep = new EmbeddingPlaceholder();
    	byte[] iconBytes;
    	
		try {
			iconBytes = ep.renderEmbedding(embeddingType, caption);
		} catch (IOException ioe) {
			throw new OLEException(messages[3], ioe);
		}
		
		addEmbeddedObject(embeddingType, index, null, targetURL, iconBytes, true, ep.getMimeType(), ep.getStyle());
		
    }
	
	
	public void linkUsingImage(EmbeddingType embeddingType, String targetURL, int index, byte[] imageBytes) throws OLEException {
		
		linkUsingImage(embeddingType, targetURL, index, imageBytes,  null, null);
    	
    }
	
	public void linkUsingImage(EmbeddingType embeddingType, String targetURL, int index, byte[] imageBytes, String mime, String style) throws OLEException {
		
		addEmbeddedObject(embeddingType, index, null, targetURL, imageBytes, false, mime, style);
    	
    }
	
    /**
     * As an inline element
     * 
     * Create an ole embedding shown as an icon with the given caption
     * <p>
     * Returns a R, which you must do
     *     <code>(P)documentModel.get(positionToAddAt))).getContent().add(r);</code>
     * to position.  
	 * @throws OLEException 
     * 
     */
    public R embedUsingIcon(EmbeddingType embeddingType, byte[] odfBytes, String caption) throws OLEException {
   
    	EmbeddingPlaceholder ep = new EmbeddingPlaceholder();
    	byte[] iconBytes;
    	
		try {
			iconBytes = ep.renderEmbedding(embeddingType, caption);
		} catch (IOException ioe) {
			throw new OLEException(messages[3], ioe);
		}
		
		return addObject(embeddingType, odfBytes, null, iconBytes, true, ep.getMimeType(), ep.getStyle());

    }
    	
    public R embedEditInPlace(EmbeddingType embeddingType, byte[] odfBytes, byte[] imageBytes) throws OLEException {
    	
    	if (imageBytes==null) {
    		EmbeddingPlaceholder ep = new EmbeddingPlaceholder();
			try {
				imageBytes = ep.renderEmbedding(embeddingType, null);
			} catch (IOException ioe) {
				throw new OLEException(messages[3], ioe);
			}
    	}
		
		return addObject(embeddingType, odfBytes, null, imageBytes, false, null, null);
    	
    }
    
    public R linkUsingIcon(EmbeddingType embeddingType, String targetURL, String caption) throws OLEException {
    	
    	EmbeddingPlaceholder ep = new EmbeddingPlaceholder();
    	byte[] iconBytes;
    	
		try {
			iconBytes = ep.renderEmbedding(embeddingType, caption);
		} catch (IOException ioe) {
			throw new OLEException(messages[3], ioe);
		}
		
		return addObject(embeddingType, null, targetURL, iconBytes, true, ep.getMimeType(), ep.getStyle());
		
    }
	
    public R linkUsingImage(EmbeddingType embeddingType, String targetURL, byte[] imageBytes) throws OLEException {
    	
    	return linkUsingImage(embeddingType, targetURL, imageBytes, null, null);
    	
    }
	
    public R linkUsingImage(EmbeddingType embeddingType, String targetURL, byte[] imageBytes, String mime, String style) throws OLEException {
    	
    	return addObject(embeddingType, null, targetURL, imageBytes, false, mime, style);
    	
    }
	
    /**
     * You can drop the returned R into the document model.
     */
	private R addObject(EmbeddingType eType, byte[] oleObject, String url, byte[] iconBytes, boolean isIcon, 
    		String mime, String styleId) throws OLEException {
		return addEmbeddedObject(eType, null, oleObject, url, iconBytes,  
	    		 isIcon, mime, styleId);
	}
    
	
    /**
     * @param eType
     * @param index Where to insert a new paragraph; if null, the run is returned instead
     * @param oleObject This can be null when linking to external object
     * @param url This can be null when a local resource
     * @param iconBytes The image (plain edit in place) or icon (used if <code>isIcon</code>
	 * @param isIcon  If false, the image produce is a plain image.  If true, it outputs
	 *                an ole object using the image as an icon.
     * @param mime The MIME type of the image, if you are using an icon (placeholder)
     * @param styleId If null, a style is derived from the image part
     * @return
     * @throws OLEException
     */
    private R addEmbeddedObject(EmbeddingType eType, Integer index, byte[] oleObject, String url, byte[] iconBytes, 
    		boolean isIcon, String mime, String styleId) throws OLEException {
    	
    	if (eType==null || !(
    			eType.equals(EmbeddingType.PDF) 
    			|| eType.equals(EmbeddingType.ODP)
    			|| eType.equals(EmbeddingType.ODS)
    			|| eType.equals(EmbeddingType.ODT) 
    		)) {
    		throw new OLEException(messages[5]);
    	}
    	
    	if (iconBytes==null) throw new OLEException(messages[0]);
    	    	
    	try {
    		
    		// No object data means a link to an external target
    		boolean isLink = oleObject==null;
    	
	        // Add a Relationship to the document
    		Relationship rel;
    		if (isLink) {
    	        ObjectFactory factory =  new ObjectFactory();
    	        rel = factory.createRelationship();
    	        rel.setType(
    	            messages[2]);
    	        rel.setTarget(url);
    	        rel.setTargetMode(messages[1]);
    	        
    	        mainPart.getRelationshipsPart().addRelationship(rel);
    			
    		} else {
    			// Create part to store the embedded object OLE object
    			OleObjectBinaryPart olePart = new OleObjectBinaryPart();
    			rel = mainPart.addTargetPart(olePart, RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);
    			
    			OleEmbedding embedding = new OleEmbedding(olePart);
        		embedding.writeEmbedding(eType);
    			
        		OleDocumentHelper.writeDocument(olePart, oleObject, isIcon);
    		}
    		
            // Now create image part
			BinaryPartAbstractImage imagePart = BinaryPartAbstractImage.createImagePart(wordprocessingPackage, wordprocessingPackage.getMainDocumentPart(), 
					iconBytes, mime);			
            
			if (styleId==null) {
				styleId = ImageIdResolver.resolve(imagePart);
			}
			String imagePartRelId = imagePart.getSourceRelationship().getId();
			
    		// Now add the OLE reference, and the correct reference to its image
    		if (index==null) {
    			R r = createRun(eType, styleId, isLink, rel, imagePartRelId, isIcon);
    			shapetypeMissing = false;
    			return r;
    		} else {
    			insertOleParagraph(index.intValue(), eType, styleId, isLink, rel, imagePartRelId, isIcon);
    			shapetypeMissing = false;
    			return null;    			
    		}
    		
		}
        catch (OLEException e) {
			logger.error(e.getMessage(), e);
			throw e;
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new OLEException(e);
		} 

    }
    
    private static final String[] messages;

    // Decodes the message table: two packed blocks of length-prefixed segments, XOR-masked by position
    static {
        String[] decoded = new String[6];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        int segmentLength = '2';
        int pos = -1;
        boolean lastBlock = false;
        while (true) {
            pos++;
            String segment = packed.substring(pos, pos + segmentLength);
            char[] chars = segment.toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int mask;
                switch (k % 7) {
                    case 0:
                        mask = 66;
                        break;
                    case 1:
                        mask = 40;
                        break;
                    case 2:
                        mask = 36;
                        break;
                    case 3:
                        mask = 86;
                        break;
                    case 4:
                        mask = 8;
                        break;
                    case 5:
                        mask = 31;
                        break;
                    default:
                        mask = 11;
                        break;
                }
                chars[k] = (char) (chars[k] ^ mask);
            }
            decoded[count++] = new String(chars).intern();
            pos += segmentLength;
            if (pos < packedLength) {
                segmentLength = packed.charAt(pos);
                continue;
            }
            if (lastBlock) {
                break;
            }
            packed = "";
            packedLength = packed.length();
            segmentLength = '\u0015';
            pos = -1;
            lastBlock = true;
        }
        messages = decoded;
    }

}
