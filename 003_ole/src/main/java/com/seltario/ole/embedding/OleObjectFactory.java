package com.seltario.ole.embedding;

import com.seltario.ole.EmbeddingType;
import com.seltario.ole.OLEException;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.JAXBException;

import java.util.Random;

import org.docx4j.XmlUtils;
import org.docx4j.vml.CTImageData;
import org.docx4j.vml.CTShape;
import org.docx4j.vml.CTShapetype;
import org.docx4j.vml.ObjectFactory;
import org.docx4j.vml.officedrawing.CTOLEObject;
import org.docx4j.vml.officedrawing.STConnectorType;
import org.docx4j.vml.officedrawing.STHrAlign;
import org.docx4j.vml.officedrawing.STInsetMode;
import org.docx4j.vml.officedrawing.STOLEDrawAspect;
import org.docx4j.vml.officedrawing.STOLEType;
import org.docx4j.wml.CTObject;

/**
 * Simple object factory.
 */
public class OleObjectFactory {
    static final ObjectFactory vmlFactory;
    static final org.docx4j.vml.officedrawing.ObjectFactory officeDrawingFactory;
    final static Random random;

    private static final String[] strings;

    static {
        String[] decoded = new String[3];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        char segmentLength = '\u000b';
        int offset = -1;
        while (true) {
            offset++;
            char[] chars = encoded.substring(offset, offset + segmentLength).toCharArray();
            // each character is XORed with a repeating seven-value key
            for (int index = 0; index < chars.length; index++) {
                int key;
                switch (index % 7) {
                    case 0:
                        key = 71;
                        break;
                    case 1:
                        key = 120;
                        break;
                    case 2:
                        key = 79;
                        break;
                    case 3:
                        key = 29;
                        break;
                    case 4:
                        key = 72;
                        break;
                    case 5:
                        key = 16;
                        break;
                    default:
                        key = 48;
                        break;
                }
                chars[index] = (char) (chars[index] ^ key);
            }
            decoded[count++] = new String(chars).intern();
            offset += segmentLength;
            if (offset >= encodedLength) {
                break;
            }
            segmentLength = encoded.charAt(offset);
        }
        strings = decoded;
        vmlFactory = new ObjectFactory();
        officeDrawingFactory = new org.docx4j.vml.officedrawing.ObjectFactory();
        random = new Random();
    }

    /**
     * Creates the default OLE embedding object for a type.
     */
    public static JAXBElement<CTObject> createObject(boolean addShapetype, EmbeddingType embeddingType, String oleRelId,
                                                     String imageRelId, boolean icon) throws OLEException {
        return createObjectWithType(addShapetype, embeddingType, oleRelId, imageRelId, null, icon);
    }

    /**
     * Creates an OLE embedding object with the given VML style.
     */
    public static JAXBElement<CTObject> createObjectWithType(boolean addShapetype, EmbeddingType embeddingType,
                                                             String oleRelId, String imageRelId, String style, boolean icon) throws OLEException {
        return buildObjectElement(addShapetype, embeddingType.getProgId(), oleRelId, imageRelId, style, icon);
    }

    /**
     * Builds the OLE embedding object element.
     */
    private static JAXBElement<CTObject> buildObjectElement(boolean addShapetype, String progId, String oleRelId,
                                                            String imageRelId, String style, boolean icon) throws OLEException {
        org.docx4j.wml.ObjectFactory factory = new org.docx4j.wml.ObjectFactory();
        CTObject surroundingObject = factory.createCTObject();
        JAXBElement<CTObject> container = factory.createRObject(surroundingObject);
        JAXBElement<?> shapeTypeWrapper;
        if (!EmbeddingOptions.contentOnly && addShapetype) {
            try {
                shapeTypeWrapper = unmarshalShapeType();
            } catch (JAXBException e) {
                throw new OLEException(e);
            }
            surroundingObject.getAnyAndAny().add(shapeTypeWrapper);
        }
        CTShape shape = buildShape(style, imageRelId);
        String shapeId = shape.getVmlId();
        JAXBElement<?> shapeElement = vmlFactory.createShape(shape);
        surroundingObject.getAnyAndAny().add(shapeElement);
        CTOLEObject oleContainer = buildOleObject(shapeId, progId, oleRelId, icon);
        JAXBElement<?> oleObject = officeDrawingFactory.createOLEObject(oleContainer);
        surroundingObject.getAnyAndAny().add(oleObject);
        return container;
    }

    /**
     * Builds the OLE object.
     */
    private static CTOLEObject buildOleObject(String shapeId, String progId,
                                              String oleRelId, boolean icon) {
        CTOLEObject oleContainer = officeDrawingFactory.createCTOLEObject();
        if (!EmbeddingOptions.contentOnly && icon) {
            oleContainer.setDrawAspect(STOLEDrawAspect.ICON);
        } else {
            oleContainer.setDrawAspect(STOLEDrawAspect.CONTENT);
        }
        oleContainer.setObjectID("" + random.nextInt(Integer.MAX_VALUE));
        oleContainer.setProgID(progId);
        oleContainer.setShapeID(shapeId);
        oleContainer.setId(oleRelId);
        oleContainer.setType(STOLEType.EMBED);
        return oleContainer;
    }

    /**
     * Unmarshals a shapetype element.
     */
    private static JAXBElement<CTShapetype> unmarshalShapeType() throws JAXBException {
        return (JAXBElement<CTShapetype>) XmlUtils.unmarshalString(strings[1]);
    }

    /**
     * Builds the v:shape element.
     */
    private static CTShape buildShape(String style, String imageRelId) {
        CTShape shape = vmlFactory.createCTShape();
        shape.setStyle(style);
        shape.setVmlId(strings[2] + random.nextInt(Integer.MAX_VALUE));
        shape.setHralign(STHrAlign.LEFT);
        shape.setInsetmode(STInsetMode.CUSTOM);
        shape.setConnectortype(STConnectorType.STRAIGHT);
        shape.setOle("");
        CTImageData imageData = vmlFactory.createCTImageData();
        JAXBElement<?> imageDataJAXBElement = vmlFactory.createImagedata(imageData);
        shape.getPathOrFormulasOrHandles().add(imageDataJAXBElement);
        imageData.setTitle("");
        imageData.setId(imageRelId);
        shape.setType(strings[0]);
        return shape;
    }
}
