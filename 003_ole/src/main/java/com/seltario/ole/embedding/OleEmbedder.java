/*
 * Builds PresentationML markup for an OLE object on a slide: an AlternateContent pair whose choice
 * branch points at a VML shape by id and whose fallback carries a picture, a graphic frame that
 * holds that pair, and the text of the VML shape itself. Each instance keeps a group index and the
 * last chosen shape number, so embedInVmlPart or appendToVmlPart should run before
 * createAlternateContent for the choice spid to match the VML shape. embedInSlide first passes a
 * cached resource-digest check and a product check, then places the frame in the slide's shape
 * tree and appends a notice shape when one exists. All fixed text fragments come from a table
 * unpacked once in the static initializer.
 */
package com.seltario.ole.embedding;

import com.seltario.enterprise.license.LicenseStatus;
import com.seltario.enterprise.license.SeltarioLicenseException;
import com.seltario.enterprise.license.Product;
import com.seltario.enterprise.license.internal.LicenseManager;
import com.seltario.ole.EmbeddingType;
import com.seltario.ole.OLEException;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.JAXBException;

import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.List;

import org.apache.xmlgraphics.image.loader.ImageSize;
import org.docx4j.XmlUtils;
import org.docx4j.dml.CTBlip;
import org.docx4j.dml.CTBlipFillProperties;
import org.docx4j.dml.CTGeomGuideList;
import org.docx4j.dml.CTGraphicalObjectFrameLocking;
import org.docx4j.dml.CTGroupShapeProperties;
import org.docx4j.dml.CTGroupTransform2D;
import org.docx4j.dml.CTLineProperties;
import org.docx4j.dml.CTNonVisualDrawingProps;
import org.docx4j.dml.CTNonVisualGraphicFrameProperties;
import org.docx4j.dml.CTNonVisualGroupDrawingShapeProps;
import org.docx4j.dml.CTNonVisualPictureProperties;
import org.docx4j.dml.CTPictureLocking;
import org.docx4j.dml.CTPoint2D;
import org.docx4j.dml.CTPositiveSize2D;
import org.docx4j.dml.CTPresetGeometry2D;
import org.docx4j.dml.CTShapeProperties;
import org.docx4j.dml.CTStretchInfoProperties;
import org.docx4j.dml.CTTransform2D;
import org.docx4j.dml.Graphic;
import org.docx4j.dml.GraphicData;
import org.docx4j.dml.STBlackWhiteMode;
import org.docx4j.dml.STShapeType;
import org.docx4j.mce.AlternateContent;
import org.docx4j.openpackaging.parts.VMLPart;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.vml.CTShape;
import org.docx4j.vml.root.Xml;
import org.pptx4j.jaxb.Context;
import org.pptx4j.pml.CTGraphicalObjectFrame;
import org.pptx4j.pml.CTGraphicalObjectFrameNonVisual;
import org.pptx4j.pml.CTOleObject;
import org.pptx4j.pml.CTOleObjectLink;
import org.pptx4j.pml.CommonSlideData;
import org.pptx4j.pml.GroupShape;
import org.pptx4j.pml.ObjectFactory;
import org.pptx4j.pml.Pic;
import org.pptx4j.pml.Shape;
import org.pptx4j.pml.Sld;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Embed an OLE object in a pptx slide, by creating a graphicFrame
 * referencing it, and build the matching VML shape markup.
 */
public class OleEmbedder {
	
	protected static Logger log = LoggerFactory.getLogger(OleEmbedder.class);
	
	/**
	 * Shared factories for PresentationML and DrawingML elements, used by the static and instance
	 * builders alike.
	 */
	public final static ObjectFactory pmlFactory = new ObjectFactory();	
	public final static org.docx4j.dml.ObjectFactory dmlFactory = new org.docx4j.dml.ObjectFactory();
	
	/**
	 * Returns null when the license manager gives no notice text, so addShapeToSlide then adds
	 * nothing.
	 */
	private static Shape loadShapeTemplate() {
		String noticeText = LicenseManager.getNoticeText(Product.OLE);
		if (noticeText==null) {
			return null;
		}
		try {
			// The notice text is put into the strings[2] template with String.format and the
			// result is unmarshalled with the PresentationML context, then cast to a slide Shape.
			return (Shape)XmlUtils.unmarshalString(String.format(strings[2], 
					noticeText.replace("", strings[14])
							.replace("", strings[20])
							.replace("", strings[25])), Context.jcPML);
		} catch (JAXBException e) {
			// A JAXB failure is logged and turned into null rather than thrown, so embedding goes
			// on without the notice shape.
			log.error(e.getMessage(), e);
			return null;
		}
	}
	
	/**
	 * Added to every VML shape number as 3 * groupIndex * 1024, which keeps the ids of different
	 * groups in separate ranges.
	 */
	private int groupIndex;
	/**
	 * Raw shape number chosen by the last embedInVmlPart or appendToVmlPart call; it stays 0 until
	 * one of them runs, and createOleObject reads it for the choice spid.
	 */
	private int shapeId;
	
	/**
	 * Create an object which will get shape id's from within
	 * the specified group
	 * @param groupIndex 0 is first group, 1 is for second group and more, ...
	 */
	public OleEmbedder(int groupIndex) {
		
		this.groupIndex = groupIndex;
	}

	
	/**
	 * Create AlternateContent containing the specified choice / fallback.
	 *
	 * @param pictureRef rId of the picture to use as image fallback
	 * @param linked As well as storing the registered progId, also store a link
	 * 		to the content, with an updateAutomatic setting.
	 * @param showAsIcon Should the image be displayed as an icon rather than a thumbnail
	 */
	public AlternateContent createAlternateContent(
			EmbeddingType type, String id, String pictureRef,
			CTTransform2D transform,
			boolean linked,
			boolean showAsIcon) {

		// The choice and fallback get two separately built CTOleObject elements from identical
		// arguments; they differ only in the choice flag passed to createOleObject.
		AlternateContent ac = new AlternateContent();
		
		AlternateContent.Choice choice = new AlternateContent.Choice();
		choice.setRequires("");
		ac.getChoice().add(choice);
		
		JAXBElement<CTOleObject> ole = createOleObject(true, type,  id, pictureRef,  transform, linked, showAsIcon);
		choice.getAny().add(ole);
		
		AlternateContent.Fallback fallback = new AlternateContent.Fallback();
		ac.setFallback(fallback);
		JAXBElement<CTOleObject> ole2 = createOleObject(false, type,  id, pictureRef,  transform, linked, showAsIcon);
		fallback.getAny().add(ole2);
		
		return ac; 
	}

	private JAXBElement<CTOleObject> createOleObject(boolean choice, EmbeddingType type, String id, String pictureRef,
			CTTransform2D transform, boolean linked, boolean showAsIcon) {
		
		// createOleObj wraps the object in its JAXBElement, which is what the AlternateContent
		// branches take.
		CTOleObject oleObj = pmlFactory.createCTOleObject();
		JAXBElement<CTOleObject> ole = pmlFactory.createOleObj(oleObj);
		
		// A linked object gets a link element that updates automatically; otherwise an empty embed
		// element marks the content as stored in the package.
		if (linked) {
			CTOleObjectLink ctlink = pmlFactory.createCTOleObjectLink();
			oleObj.setLink(ctlink);
			ctlink.setUpdateAutomatic(true);
		} else {
			oleObj.setEmbed(pmlFactory.createCTOleObjectEmbed());
		}

		oleObj.setName(type.getName());
		oleObj.setId(id);
		// Image width and height are set to 0 here; the size the picture shows at comes from the
		// transform given to createPicture.
		oleObj.setImgW(0);
		oleObj.setImgH(0);
		oleObj.setProgId(type.getProgId());
		oleObj.setShowAsIcon(showAsIcon);
		
		if (choice) {
			// the choice object refers to the VML shape rather than carrying a picture
			oleObj.setSpid(buildShapeId(this.shapeId));
			return ole;
		}
		
		// Only the fallback carries a picture, whose blip uses pictureRef as a link or an embed id
		// following the same linked flag.
		Pic p = createPicture(linked, pictureRef, transform);
		oleObj.setPic(p);
		return ole;
	}


	/**
	 * Builds a rectangular picture with no fill and no outline, fixed aspect ratio, and a stretch
	 * fill over the whole frame; its drawing id is 0.
	 */
	public static Pic createPicture(boolean isLinked, String rId, CTTransform2D transform) {

		// p:pic
		Pic pic = pmlFactory.createPic();
		
		// p:pic/p:nvPicPr
		Pic.NvPicPr nvPicPr = pmlFactory.createPicNvPicPr();
		pic.setNvPicPr(nvPicPr);
		
		// p:pic/p:nvPicPr/p:cNvPr
		CTNonVisualDrawingProps cNvPr = dmlFactory.createCTNonVisualDrawingProps();
		nvPicPr.setCNvPr(cNvPr);
		cNvPr.setName(strings[3]);	
		cNvPr.setId(0);
		
		// p:pic/nvPicPr/p:cNvPicPr
		CTNonVisualPictureProperties cNvPicPr = dmlFactory.createCTNonVisualPictureProperties();
		nvPicPr.setCNvPicPr(cNvPicPr);
		//  p:pic/p:nvPicPr/p:cNvPicPr/a:picLocks
		CTPictureLocking cTPictureLocking = dmlFactory.createCTPictureLocking();
		cNvPicPr.setPicLocks(cTPictureLocking);
		cTPictureLocking.setNoChangeAspect(true);
		cTPictureLocking.setNoChangeArrowheads(true);
		
		// p:pic/nvPicPr/p:nvPr
		nvPicPr.setNvPr(pmlFactory.createNvPr());
		
		// p:pic/p:blipFill
		CTBlipFillProperties blipFill = dmlFactory.createCTBlipFillProperties();
		pic.setBlipFill(blipFill);
		CTBlip blip = dmlFactory.createCTBlip();
		blipFill.setBlip(blip);
		// The same rId goes into r:link for linked content or r:embed otherwise, so the
		// relationship the caller made must be of the matching kind.
		if (isLinked) {
			blip.setLink(rId);					
		} else {
			blip.setEmbed(rId);
		}
		blipFill.setSrcRect(dmlFactory.createCTRelativeRect());
		CTStretchInfoProperties stretch = dmlFactory.createCTStretchInfoProperties();
		blipFill.setStretch(stretch);
		stretch.setFillRect(dmlFactory.createCTRelativeRect());
		
		// p:pic/p:spPr
		CTShapeProperties spPr = dmlFactory.createCTShapeProperties();
		pic.setSpPr(spPr);
		spPr.setXfrm(transform);
		CTLineProperties ln = dmlFactory.createCTLineProperties();
		spPr.setLn(ln);
		ln.setNoFill(dmlFactory.createCTNoFillProperties());
		
		spPr.setNoFill(dmlFactory.createCTNoFillProperties());
		spPr.setBwMode(STBlackWhiteMode.AUTO);
		CTPresetGeometry2D prstGeom = dmlFactory.createCTPresetGeometry2D();
		spPr.setPrstGeom(prstGeom);
		CTGeomGuideList avLst = dmlFactory.createCTGeomGuideList();
		prstGeom.setAvLst(avLst);
		prstGeom.setPrst(STShapeType.RECT);
		
		return pic;
	}

	/**
	 * Wraps the AlternateContent in graphicData under the strings[13] URI and gives the frame the
	 * caller's transform; no drawing id is set on its cNvPr.
	 */
	private static CTGraphicalObjectFrame createGraphicFrame(
			AlternateContent ac,
			CTTransform2D transform) {

		// p:graphicFrame
		CTGraphicalObjectFrame graphicFrame = pmlFactory.createCTGraphicalObjectFrame();
		Graphic graphic = dmlFactory.createGraphic();
		graphicFrame.setGraphic(graphic);
		GraphicData graphicData = dmlFactory.createGraphicData();
		graphic.setGraphicData(graphicData);
		graphicData.setUri(strings[13]);
		graphicData.getAny().add(ac);
		
		// p:graphicFrame/p:xfrm
		graphicFrame.setXfrm(transform);
		
		// p:graphicFrame/p:nvGraphicFramePr
		CTGraphicalObjectFrameNonVisual nvGraphicFramePr = pmlFactory.createCTGraphicalObjectFrameNonVisual();
		graphicFrame.setNvGraphicFramePr(nvGraphicFramePr);
		
		// p:graphicFrame/p:nvGraphicFramePr/p:cNvGraphicFramePr
		CTNonVisualGraphicFrameProperties cNvGraphicFramePr = dmlFactory.createCTNonVisualGraphicFrameProperties();
		nvGraphicFramePr.setCNvGraphicFramePr(cNvGraphicFramePr);
		CTGraphicalObjectFrameLocking cTGraphicalObjectFrameLocking = dmlFactory.createCTGraphicalObjectFrameLocking();
		cNvGraphicFramePr.setGraphicFrameLocks(cTGraphicalObjectFrameLocking);
		
		// p:graphicFrame/p:nvGraphicFramePr/p:cNvPr
		CTNonVisualDrawingProps cNvPr = dmlFactory.createCTNonVisualDrawingProps();
		nvGraphicFramePr.setCNvPr(cNvPr);
		cNvPr.setDescr("");
		cNvPr.setName(strings[0]);
		
		// p:graphicFrame/p:nvGraphicFramePr/p:nvPr
		nvGraphicFramePr.setNvPr(pmlFactory.createNvPr());
		
		
		return graphicFrame;
	}
	

	/**
	 * Expects the slide to have common slide data with a shape tree already, which embedInSlide
	 * makes sure of before calling it.
	 */
	private static void addShapeToSlide(Sld slide) {
		
		Shape shape = loadShapeTemplate();
		if (shape!=null) {
			slide.getCSld().getSpTree().getSpOrGrpSpOrGraphicFrame().add(shape);
		}
	}
	

	/**
	 * Tri-state cache: null means not yet checked. Threads that call concurrently before the first
	 * result is stored may each compute it.
	 */
	private static volatile Boolean licensed = null;
	
	/**
	 * Both resource checks must pass; the second runs only when the first did, and the outcome is
	 * stored for all later calls.
	 */
	static boolean isLicensed() {
		if (licensed==null) {
			boolean ok = matchesResourceDigest(
					strings[7], strings[9],  true);
			
			if (ok) {
				ok = matchesResourceDigest(
					strings[21], strings[23],  false);				
			}
				
			licensed = ok;
		}
		return licensed;
		
	}
	
	
	/**
	 * Returns whether the resource's digest equals the expected lowercase hex text. If the
	 * resource is absent the result is the opposite of expectedResult, and any exception yields
	 * false.
	 */
	private static boolean matchesResourceDigest(
			final String resourcePath,
			final String expectedDigestHex,
			final boolean expectedResult) {
	    boolean result = expectedResult;
	    try (InputStream is = LicenseManager.class.getResourceAsStream(resourcePath)) {
	        if (is == null) {
	            // resource missing → just flip the expected value
	            return !expectedResult;
	        }
	        // compute the digest
	        MessageDigest md = MessageDigest.getInstance(strings[16]);
	        byte[] digest = md.digest(is.readAllBytes());

	        // hex-encode
	        StringBuilder hex = new StringBuilder(digest.length * 2);
	        for (byte b : digest) {
	            // Each byte becomes two lowercase hex digits, high nibble first; masking with 0xF
	            // keeps sign extension of negative bytes out of the digit.
	            hex.append(Character.forDigit((b >> 4) & 0xF, 16))
	               .append(Character.forDigit(b & 0xF, 16));
	        }
	        // compare to the known-good hash
	        result = expectedDigestHex.contentEquals(hex);
	    } catch (Exception e) {
	        // something went wrong (digest unavailable, IO error, etc.)
	        result = false;
	    }
	    return result;
	}

	
	private static void checkLicense() {
		if (!isLicensed()) {
			// Thrown with INVALID status before embedInSlide touches the slide, so a failed check
			// leaves the slide unchanged.
			throw new SeltarioLicenseException(LicenseStatus.INVALID, strings[26]);
		}

		
	}

	/**
	 * Add this promote in a p:graphicFrame.  This is added
	 * to the group (p:spTree) within the CommonSlideData of
	 * the specified slide. 
	 * 
	 * @param transform describes the size and offset
	 */
	public static void embedInSlide(Sld slide, AlternateContent ac, CTTransform2D transform) {
		
		checkLicense();

		// Both this product check and checkLicense run before any markup is built.
		LicenseManager.checkProduct(Product.OLE);

		// a:graphicFrame	
		CTGraphicalObjectFrame graphicFrame = createGraphicFrame(ac, transform);
		
		// Missing common slide data or shape tree is created here, so the frame can be appended to
		// a bare slide.
		CommonSlideData cs = slide.getCSld();
		if (cs==null) {
			cs = pmlFactory.createCommonSlideData();
			slide.setCSld(cs);
		}
		GroupShape spTree = cs.getSpTree();
		if (spTree==null) {
			spTree = pmlFactory.createGroupShape();
			cs.setSpTree(spTree);
		}
		// The frame goes at the end of the tree, ahead of the notice shape that addShapeToSlide
		// appends last.
		spTree.getSpOrGrpSpOrGraphicFrame().add( graphicFrame );

		// p:nvGrpSpPr
		GroupShape.NvGrpSpPr nvGrpSpPr = pmlFactory.createGroupShapeNvGrpSpPr();
		// The group's non-visual and shape properties are replaced on every call, with all offsets
		// and extents set to 0, whatever the tree held before.
		spTree.setNvGrpSpPr(nvGrpSpPr);
		CTNonVisualDrawingProps cNvPr = dmlFactory.createCTNonVisualDrawingProps();
		nvGrpSpPr.setCNvPr(cNvPr);
		cNvPr.setDescr("");
		cNvPr.setName("");
		CTNonVisualGroupDrawingShapeProps cNvGrpSpPr = dmlFactory.createCTNonVisualGroupDrawingShapeProps();
		nvGrpSpPr.setCNvGrpSpPr(cNvGrpSpPr);
		nvGrpSpPr.setNvPr(pmlFactory.createNvPr());
		
		// p:grpSpPr
		CTGroupShapeProperties grpSpPr = dmlFactory.createCTGroupShapeProperties();
		spTree.setGrpSpPr(grpSpPr);
		CTGroupTransform2D grpxfrm = dmlFactory.createCTGroupTransform2D();
		grpSpPr.setXfrm(grpxfrm);
		CTPositiveSize2D ext = dmlFactory.createCTPositiveSize2D();
		grpxfrm.setExt(ext);
		ext.setCx(0L);
		ext.setCy(0L);
		grpxfrm.setRot(0);
		CTPoint2D off= dmlFactory.createCTPoint2D();
		grpxfrm.setOff(off);
		off.setY(0L);
		off.setX(0L);
		CTPositiveSize2D chExt = dmlFactory.createCTPositiveSize2D();
		grpxfrm.setChExt(chExt);
		chExt.setCx(0L);
		chExt.setCy(0L);
		CTPoint2D chOff = dmlFactory.createCTPoint2D();
		grpxfrm.setChOff(chOff);
		chOff.setY(0L);
		chOff.setX(0L);
		

		addShapeToSlide(slide);
		
	}
	
	
    /**
     * Arguments come in the order offY, offX, extX, extY; all values are EMU, and rotation is
     * fixed at 0.
     */
    public static CTTransform2D createTransform(long offY, long offX, long extX, long extY) {

		CTTransform2D mainTransform = dmlFactory.createCTTransform2D();
		CTPositiveSize2D ext = dmlFactory.createCTPositiveSize2D();		
		mainTransform.setExt(ext);
		ext.setCx(extX);
		ext.setCy(extY);		
		mainTransform.setRot(0);
		CTPoint2D off= dmlFactory.createCTPoint2D();
		mainTransform.setOff(off);
		off.setY(offY);
		off.setX(offX);
		
		return mainTransform;
	}
    
    public static CTTransform2D createTransformPx(int offYpx, int offXpx, int extXpx, int extYpx) {
    	
    	// Each value is converted separately at 12700 EMU per unit; for example 100 becomes
    	// 1,270,000 EMU.
    	return createTransform(pixelsToEmu(offYpx), pixelsToEmu(offXpx), pixelsToEmu(extXpx), pixelsToEmu(extYpx));
    	
    }
    
    public static CTTransform2D createTransformFromSize(int offYpx, int offXpx, ImageSize size) {

		// Fills the millipoint size from the pixel size and resolution held in the ImageSize,
		// which the divisions below rely on.
		size.calcSizeFromPixels();
		// Integer division by 1000 turns millipoints into whole points and truncates, so 72,500
		// becomes 72 and then 914,400 EMU.
		int extYpx = (size.getHeightMpt()/ 1000);
		int extXpx = (size.getWidthMpt()/ 1000);
    	
    	return createTransform(pixelsToEmu(offYpx), pixelsToEmu(offXpx), pixelsToEmu(extXpx), pixelsToEmu(extYpx));
    	
    }
    
    public static CTTransform2D createTransformForImage(BinaryPartAbstractImage imagePart, int offYpx, int offXpx) throws OLEException {
    	
    	// Without parsed image info there is no size to read, so an OLEException is thrown instead
    	// of building a transform.
    	if (imagePart.getImageInfo()==null) {
    		throw new OLEException(strings[22]);
    	}
    	
    	ImageSize size = imagePart.getImageInfo().getSize();
    	int extYpx = (size.getHeightMpt()/ 1000);
    	// Mpt is points x 1000
    	int extXpx = (size.getWidthMpt()/ 1000);
    	
    	return createTransformPx(offYpx, offXpx, extXpx, extYpx);
    }
    
	
    /**
     * Rounds the offset and extent to whole points and joins them with the fixed fragments into
     * the VML style text, in the order left, top, width, height.
     */
    private static String buildShapeStyle(CTTransform2D mainTransform) {
		
		int shapeLeftPt = emuToPoints(mainTransform.getOff().getX());
		int shapeTopPt  = emuToPoints(mainTransform.getOff().getY());
		int shapeWidthPt  = emuToPoints(mainTransform.getExt().getCx());
		int shapeHeightPt  = emuToPoints(mainTransform.getExt().getCy());
		
		return strings[19] + shapeLeftPt
									+ strings[5] + shapeTopPt
									+ strings[8] + shapeWidthPt
									+ strings[10] + shapeHeightPt
									+ strings[11];
	}
    
    /**
     * Rounds to the nearest point; 914,400 EMU gives 72, and 6,350 EMU (half a point) rounds up to
     * 1.
     */
    private static int emuToPoints(long emu) {
    	// 12700 EMU per pt
		return (int)Math.round(emu / 12700.0);
	}
	   
	/**
	 * Uses 12700 EMU per unit, the same factor emuToPoints divides by, so a value sent through
	 * both comes back unchanged. The multiplication is done in int, so the result is exact only up
	 * to 169,093.
	 */
	private static long pixelsToEmu(int pixels) {
		return pixels * 635 * 20;
	}
    
	public void embedInVmlPart(
			VMLPart vmlPart, 
			String imageRelId,
			CTTransform2D transform) throws OLEException {
		
		try {
			// The whole part is replaced, so numbering restarts at 1025, the first id of the
			// group's range.
			shapeId = 1025;
			
			// The shape is wrapped in the root element by buildVmlXml and set as the part's whole
			// content.
			vmlPart.setJaxbElement(buildVmlXml(shapeId, imageRelId, transform));
			
		} catch (Exception e) {
			// Any failure, JAXB errors included, is rethrown wrapped in an OLEException.
			throw new OLEException(e);
		}
		
	}
	
	public void appendToVmlPart(
			VMLPart vmlPart, 
			String imageRelId,
			CTTransform2D transform) throws OLEException {
		
		try {
			
			List<Object> vmlElements = vmlPart.getContents().getAny();
			
			// Picks the first number from 1026 upward whose group-adjusted id is not already used
			// in the part.
			shapeId = findFreeShapeId(vmlElements);

			// Only the bare shape is unmarshalled here, without the root wrapper, because it is
			// added as a child of the existing root.
			Object el = XmlUtils.unmarshalString(
					buildVmlString(shapeId, imageRelId, transform));
			vmlPart.getContents().getAny().add(el);
			
		} catch (Exception e) {
			throw new OLEException(e);
		}
		
	}
	
	/**
	 * The increment runs before the first test, so 1026 is the lowest result and 1025 is never
	 * returned; the loop ends at the first unused id.
	 */
	private int findFreeShapeId(final List<Object> vmlElements) {
		
		int x = 1025;
		
	    do {
	    	x++;
	    	
	    } while (
	    	containsVmlShape(vmlElements, buildShapeId(x)));
	    	
	    	
	    return x;
	}
	
	private String buildShapeId(int x) {
		
		// x = (1025..2047)
		
	    int shapeId = x + 3*groupIndex*1024;
		
		return strings[24] + shapeId;
	}
	
	
	private static boolean containsVmlShape(final List<Object> els, final String vmlId) {
        for (final Iterator<Object> it = els.iterator(); it.hasNext(); ) {
            // Unwraps JAXBElement wrappers so shapes stored either way are compared; elements that
            // are not CTShape and shapes without an id are skipped.
            Object o = XmlUtils.unwrap(it.next());
            if (o instanceof CTShape) {
            	CTShape ctShape = (CTShape)o;
            	if(ctShape.getVmlId()!=null
            			&& ctShape.getVmlId().equals(vmlId) ) {
            		return true;
            	}
            }
        }
        return false;
    }	
	
	private Xml buildVmlXml(int shapeId, String imageRelId, CTTransform2D transform) throws JAXBException {
		// Puts the single shape between the strings[15] and strings[17] root fragments, so the
		// result unmarshals to a VML Xml root.
		String wrapped = strings[15] + buildVmlString(shapeId, imageRelId, transform) + strings[17];
		return (Xml)XmlUtils.unmarshalString(wrapped);
	}
    
	/**
	 * The shapeId parameter is the raw number; buildShapeId adds the group offset before it goes
	 * into the markup, and imageRelId is placed between the strings[4] and strings[18] fragments.
	 */
	private String buildVmlString(int shapeId, String imageRelId, CTTransform2D transform) {
		String shapeStyle = buildShapeStyle(transform);
		String wrapped = strings[1] + shapeStyle + "";
		
		String actualShapeId = buildShapeId(shapeId);
		
		return strings[12] + actualShapeId + strings[6] + wrapped + strings[4] + imageRelId + strings[18];
	}
	
	
	
	/**
	 * Fixed fragments indexed 0 to 26, filled once by the static initializer and only read
	 * elsewhere.
	 */
	private static final String[] strings;

	static {
		// each packed text is a run of length-prefixed chunks;
		// the length of its first chunk is given separately
		final String[] packed = { "", "" };
		// Length of the first chunk of each packed text, in the same order as packed.
		final int[] firstLengths = { 8, 4 };
		// The chunks of both packed texts are stored one after another, so the indexes used above
		// depend on this exact order.
		final String[] strings0 = new String[27];
		int split_index = 0;

		for (int part = 0; part < packed.length; part++) {
			String encrypted = packed[part];
			int pos = 0;
			int length = firstLengths[part];
			while (true) {
				// Takes the next chunk of the current length; every later length is read from the
				// one character just before its chunk.
				char[] array = encrypted.substring(pos, pos + length).toCharArray();
				// in-place conversion
				for (int i = 0; i < array.length; i++) {
					int mask;
					// Each character is XORed with one of seven values chosen by its position in
					// the chunk modulo 7, so position 7 uses the same value as position 0.
					switch (i % 7) {
						case 0:
							mask = 24;
							break;
						case 1:
							mask = 105;
							break;
						case 2:
							mask = 19;
							break;
						case 3:
							mask = 47;
							break;
						case 4:
							mask = 54;
							break;
						case 5:
							mask = 10;
							break;
						default:
							mask = 88;
							break;
					}
					array[i] ^= mask;
				}
				// store the string in heap
				strings0[split_index++] = new String(array).intern();
				pos += length;
				// Stops when the position reaches the end of the packed text; otherwise the next
				// character holds the following chunk's length and is skipped by pos++.
				if (pos >= encrypted.length()) {
					break;
				}
				length = encrypted.charAt(pos++);
			}
		}
		// Published to the static field only after every chunk has been decoded.
		strings = strings0;
	}
}
