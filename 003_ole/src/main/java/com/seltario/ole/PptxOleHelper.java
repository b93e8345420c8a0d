/*
 * Adds image parts to PowerPoint slides through a VML part and locates a slide's position in the
 * presentation. Both embed methods look for a VML part already related to the slide: if none is
 * found they create one and hand it to the OleEmbedder for a first shape, otherwise they reuse it
 * and have the embedder append another shape. The new image is a target of both the VML part and
 * the slide. The two relationship ids are kept in the imageRelId and legacyDrawingId fields, which
 * each embed call overwrites.
 */
package com.seltario.ole;

import com.seltario.ole.embedding.OleEmbedder;

import org.docx4j.dml.CTTransform2D;
import org.docx4j.dml.ObjectFactory;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.packages.PresentationMLPackage;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.PresentationML.MainPresentationPart;
import org.docx4j.openpackaging.parts.PresentationML.SlidePart;
import org.docx4j.openpackaging.parts.VMLPart;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.pptx4j.jaxb.Context;
import org.pptx4j.pml.Presentation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Convenience methods for working with PowerPoint OLE objects.
 * 
 *
 */
public class PptxOleHelper {

	protected static Logger logger = LoggerFactory.getLogger(PptxOleHelper.class);
	
    final static org.pptx4j.pml.ObjectFactory pmlFactory = Context.getpmlObjectFactory();
    final static org.docx4j.dml.ObjectFactory dmlFactory = new ObjectFactory();	
	
	
	/**
	 * Set once by the constructor; every image part created here belongs to this package.
	 */
	protected PresentationMLPackage presentationPackage;
	public PptxOleHelper(PresentationMLPackage presentationPackage) {
		this.presentationPackage = presentationPackage;
	}
	
	/**
	 * Returns the zero-based position of the slide in the presentation's slide id list. It first
	 * checks that the slide's relationship id resolves back to this same slide part in the main
	 * part's relationships, then matches that id against each list entry in order.
	 */
	protected int indexOfSlide( SlidePart sp) throws OLEException {
		
		int resultIndex = -1;

		// Find relationship from rels
		MainPresentationPart mainPart = presentationPackage.getMainPresentationPart();
		if (mainPart==null) {
			throw new OLEException(STRINGS[1]);
		}
		// Only the first source relationship is used; if the slide has none, get(0) throws before
		// the try block, so that error is not wrapped in OLEException.
		String relId = sp.getSourceRelationships().get(0).getId(); 
		
		Relationship rel = mainPart.getRelationshipsPart().getRelationshipByID(relId);
		
		// Compares by identity, so a relationship id that resolves to some other part is rejected
		// even if the names look alike.
		if (mainPart.getRelationshipsPart().getPart(rel)!=sp) {
			throw new OLEException(STRINGS[3] + sp.getPartName().getName() + STRINGS[5] + relId);
		}
		
		
		// Any failure while reading the presentation contents, such as a missing slide id list, is
		// rethrown as an OLEException.
		try {
			// Find the slide's position in presentation.xml
			
			int counter=-1;
			for (Presentation.SldIdLst.SldId sldId : mainPart.getContents().getSldIdLst().getSldId()) {
				counter++;
				// Example: if relId matches the third entry, counter is 2 at the break and 2 is
				// returned.
				if (sldId.getRid().equals(relId)) {
					resultIndex=counter;
					break;
				}
			}
			
		} catch (Exception e) {
			throw new OLEException(e);
		}
		
		if (resultIndex==-1) {
			throw new OLEException(STRINGS[8] + sp.getPartName().getName() + STRINGS[7] + relId);
		}
		
		return resultIndex;
		
	}
	

	/**
	 * Relationship id from the VML part to the most recently created image part; each embed call
	 * replaces it.
	 */
	protected String imageRelId=null;
	
	
	/**
	 * Embed an image in a VMLPart.  If such a part
	 * already exists, the image will be added there; otherwise 
	 * it will be created.
	 */
	protected void embedImage(OleEmbedder oleEmbedder, SlidePart sp, 
			CTTransform2D transform,
			byte[] imageBytes, String mime) 
					throws InvalidFormatException, Exception, OLEException  {
		
		
        // Add image to separate vml imagedata part
        RelationshipsPart rp = sp.getRelationshipsPart(true);
        Relationship rImage = null;
        VMLPart vmlPart = null;
        
        // A relationship of this type on the slide marks an existing VML part, which decides
        // between creating a part and appending to one.
        rImage = rp.getRelationshipByType(STRINGS[2]);
		if (rImage==null) {
			// None
	        vmlPart = new VMLPart(new PartName(STRINGS[0]));
	        // Renaming on a name clash lets the fixed part name be reused when another part
	        // already holds it.
	        sp.addTargetPart(vmlPart, RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);
			
			// The VML part is the image's source, so the image relationship is stored in the VML
			// part's relationships, and that id is what the VML shape refers to.
			BinaryPartAbstractImage imagePart = BinaryPartAbstractImage.createImagePart(presentationPackage, vmlPart, imageBytes, mime );
			
			imageRelId = imagePart.getSourceRelationship().getId();				
			
			oleEmbedder.embedInVmlPart(vmlPart, imageRelId, transform);

			// The slide also gets its own relationship to the image, and the id of that
			// relationship is kept in legacyDrawingId.
			legacyDrawingId = sp.addTargetPart(imagePart).getId();			
			
		} else {
			// Already exists.
			// Append this image to it, with next relationship			
			vmlPart = (VMLPart)sp.getRelationshipsPart(false).getPart(rImage);
			
			BinaryPartAbstractImage imagePart = BinaryPartAbstractImage.createImagePart(presentationPackage, vmlPart, imageBytes, mime );

			imageRelId = imagePart.getSourceRelationship().getId();				
		
			oleEmbedder.appendToVmlPart(vmlPart, imageRelId, transform);		

			legacyDrawingId = sp.addTargetPart(imagePart).getId();
			
		}
                
	}
	
	/**
	 * Id of the slide-to-image relationship from the most recent embed call.
	 */
	protected String legacyDrawingId=null;
	
	protected CTTransform2D transform;
	
	/**
	 * Embed an image in a VMLPart, creating a transform for it
	 * from the supplied width and height.
	 */
	protected CTTransform2D embedImageWithTransform(OleEmbedder oleEmbedder, SlidePart sp, 
			int width, int height,
			byte[] imageBytes) 
					throws InvalidFormatException, Exception, OLEException  { 
		 
		
        // Add image to separate vml imagedata part
        RelationshipsPart rp = sp.getRelationshipsPart(true);
        Relationship rImage = null;
        VMLPart vmlPart = null;
        
        // Works like embedImage, but lets the library detect the image type and builds the
        // transform from the created image part and the given width and height. The transform is
        // returned so the caller can place other content with the same geometry.
        rImage = rp.getRelationshipByType(STRINGS[6]);
		if (rImage==null) {
			// None
	        vmlPart = new VMLPart(new PartName(STRINGS[4]));
	        
	        sp.addTargetPart(vmlPart, RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);
			
			BinaryPartAbstractImage imagePart = BinaryPartAbstractImage.createImagePart(presentationPackage, vmlPart, imageBytes );
			
			imageRelId = imagePart.getSourceRelationship().getId();				
			
        	// The transform needs the image part, so it can only be built after createImagePart
        	// and before the embedder writes the shape.
        	CTTransform2D thisTransform = OleEmbedder.createTransformForImage(imagePart, width, height);
        	
			oleEmbedder.embedInVmlPart(vmlPart, imageRelId, thisTransform);

			legacyDrawingId = sp.addTargetPart(imagePart).getId();
			
			
			return thisTransform;
			
		} else {
			// Already exists.
			// Append this image to it, with next relationship
            vmlPart = (VMLPart)sp.getRelationshipsPart(false).getPart(rImage);
			
			
			BinaryPartAbstractImage imagePart = BinaryPartAbstractImage.createImagePart(presentationPackage, vmlPart, imageBytes );

			imageRelId = imagePart.getSourceRelationship().getId();				
		
        	CTTransform2D thisTransform = OleEmbedder.createTransformForImage(imagePart, width, height);
        	
			oleEmbedder.appendToVmlPart(vmlPart, imageRelId, thisTransform);		

			legacyDrawingId = sp.addTargetPart(imagePart).getId();
			
			return thisTransform;
			
		}
                
	}
	
	/**
	 * Message fragments filled by the static block below; the methods above join them with part
	 * names and relationship ids.
	 */
	private static final String[] STRINGS;
	
	static {
		// Each entry is a length character followed by that many characters, XOR-ed with a repeating key
		int[] key = { 75, 45, 22, 41, 90, 17, 120 };
		String[] sources = { "", "" };
		char[] firstLengths = { '\u001d', '\f' };
		String[] decoded = new String[9];
		int count = 0;
		// The decoded index runs on across sources, so entries from the second source follow those
		// of the first in the nine-slot array.
		for (int part = 0; part < sources.length; part++) {
			String source = sources[part];
			int length = firstLengths[part];
			int pos = 0;
			while (true) {
				// Each entry's length comes from firstLengths for the first entry of a source, and
				// after that from the character just before the entry.
				char[] chars = source.substring(pos, pos + length).toCharArray();
				for (int j = 0; j < chars.length; j++) {
					// j restarts at zero for every entry, so the key cycles from its first element
					// within each entry.
					chars[j] = (char) (chars[j] ^ key[j % 7]);
				}
				decoded[count++] = new String(chars).intern();
				pos += length;
				if (pos >= source.length()) {
					break;
				}
				// The character after an entry gives the next entry's length and is skipped before
				// reading it.
				length = source.charAt(pos);
				pos++;
			}
		}
		STRINGS = decoded;
	}
	
}
