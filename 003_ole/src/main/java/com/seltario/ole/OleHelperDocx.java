package com.seltario.ole;

import com.seltario.ole.codec.ImageIdResolver;
import com.seltario.ole.codec.EmbeddingPlaceholder;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPart;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.openpackaging.parts.WordprocessingML.OleObjectBinaryPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.ObjectFactory;
import org.docx4j.relationships.Relationship;
import org.docx4j.wml.R;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main class for embedding OLE objects into a
 * WordprocessingML document.  Its primary public methods are:
 *
 * <p>
 * <ul>
 *   <li>embed - embed an object into a document</li>
 *   <li>link  - create a link to an object</li>
 * </ul>
 */
public class OleHelperDocx extends OleEmbedder {

	protected static Logger logger = LoggerFactory.getLogger(OleHelperDocx.class);

	private static final String[] MESSAGES;

	// The messages are stored encoded and decoded once when the class is loaded.
	static {
		String[] messages = new String[7];
		int count = unpack("", '\u0015', messages, 0);
		unpack("", ':', messages, count);
		MESSAGES = messages;
	}

	/**
	 * Splits a packed string into segments, each followed by the length
	 * of the next one, and stores the decoded segments.
	 */
	private static int unpack(String packed, char firstLength, String[] target, int count) {
		int length = packed.length();
		char segmentLength = firstLength;
		int pos = -1;
		while (true) {
			pos++;
			target[count++] = decode(packed.substring(pos, pos + segmentLength));
			pos += segmentLength;
			if (pos >= length) {
				return count;
			}
			segmentLength = packed.charAt(pos);
		}
	}

	private static String decode(String segment) {
		char[] chars = segment.toCharArray();
		int i = 0;
		do {
			chars[i] = (char) (chars[i] ^ mask(i));
			i++;
		} while (i < chars.length);
		return new String(chars).intern();
	}

	private static int mask(int index) {
		switch (index % 7) {
			case 0:
				return 121;
			case 1:
				return 89;
			case 2:
				return 53;
			case 3:
				return 26;
			case 4:
				return 7;
			case 5:
				return 19;
			default:
				return 111;
		}
	}

    /**
     * Constructor for defining a WordprocessingMLPackage
     * @param wordprocessingPackage
     */
    public OleHelperDocx(WordprocessingMLPackage wordprocessingPackage) {
        super(wordprocessingPackage);
    }

    /**
     * Embed an object into a WordML document.
     *
     * @param paragraphNum - Paragraph index
     * @param embeddingType - {@link com.seltario.ole.EmbeddingType} according to the object being embedded
     * @param caption - Caption
     * @param pathname - The local path of the object
     * @param command - The command
     * @param embeddingContent - The embedded contents, e.g. DOC, XLS, etc.
     * @param layoutContent - The image shown for the embedding.
     * @throws OLEException
     */
	@Deprecated
    public void embed(int paragraphNum, EmbeddingType embeddingType,
    		String caption, String pathname,
            String command, byte[] embeddingContent, byte[] layoutContent
    ) throws OLEException {
	    createEmbeddingCore(Integer.valueOf(paragraphNum), embeddingType, caption, pathname, command, 
			    embeddingContent, null, layoutContent, null, null);
    }

    /**
     * Embed an object into a WordML document with an explicit image MIME type and style.
     *
     * @param paragraphNum - Paragraph index
     * @param embeddingType - {@link com.seltario.ole.EmbeddingType} according to the object being embedded
     * @param caption - Caption
     * @param pathname - The local path of the object
     * @param command - The command
     * @param embeddingContent - The embedded contents, e.g. DOC, XLS, etc.
     * @param layoutContent - The image shown for the embedding.
     * @param mime - The MIME type of the image.
     * @param style - The style of the image.
     * @throws OLEException
     */
	@Deprecated
    public void embed(int paragraphNum, EmbeddingType embeddingType,
    		String caption, String pathname,
            String command, byte[] embeddingContent, byte[] layoutContent,
            String mime, String style
    ) throws OLEException {
	    createEmbeddingCore(Integer.valueOf(paragraphNum), embeddingType, caption, pathname, command, 
			    embeddingContent, null, layoutContent, mime, style);
    }

    /**
     * Create a link to an object.
     *
     * @param paragraphNum - Paragraph index
     * @param embeddingType - {@link com.seltario.ole.EmbeddingType} according to the object being linked
     * @param caption - Caption
     * @param pathname - The local path of the object
     * @param command - The command
     * @param targetURL - The target URL pointing to the OLE object
     * @param layoutContent - The image shown for the link.
     * @throws OLEException
     */
	@Deprecated
    public void link(int paragraphNum, EmbeddingType embeddingType,
    		String caption, String pathname,
            String command, String targetURL, byte[] layoutContent
    ) throws OLEException {
	    link(paragraphNum, embeddingType, caption, pathname,
			    command, targetURL, layoutContent, null, null);
    }

    /**
     * Create a link to an object with an explicit image MIME type and style.
     *
     * @param paragraphNum - Paragraph index
     * @param embeddingType - {@link com.seltario.ole.EmbeddingType} according to the object being linked
     * @param caption - Caption
     * @param pathname - The local path of the object
     * @param command - The command
     * @param targetURL - The target URL pointing to the OLE object
     * @param layoutContent - The image shown for the link.
     * @param mime - The MIME type of the image.
     * @param style - The style of the image.
     * @throws OLEException
     */
	@Deprecated
    public void link(int paragraphNum, EmbeddingType embeddingType,
    		String caption, String pathname,
            String command, String targetURL, byte[] layoutContent,
	    String mime, String style
    ) throws OLEException {

	    createEmbeddingCore(Integer.valueOf(paragraphNum),
                        embeddingType, caption, pathname,
                        command, null, targetURL, layoutContent, mime, style);
    }

    /**
     * Convenience embed method for Office documents
     *
     * @param embeddingType - {@link com.seltario.ole.EmbeddingType} according to the object being embedded
     * @param caption - Caption
     * @param embeddingContent - The embedded contents, e.g. DOC, XLS, etc.
     * @param layoutContent - The image shown for the embedding.
     * @throws OLEException
     */
	public R embedOffice(EmbeddingType embeddingType, 
			String caption,
			byte[] embeddingContent, byte[] layoutContent
	) throws OLEException {
		
		validateType(embeddingType);
		return createEmbedding(embeddingType, caption, null, null, 
				embeddingContent, null, layoutContent, null, null);

	}
	private void validateType(EmbeddingType embeddingType) throws OLEException {
		if (embeddingType==null) { 
            throw new OLEException(MESSAGES[1]);
        }
		if (!(embeddingType.equals(EmbeddingType.DOC)
		  ||  embeddingType.equals(EmbeddingType.DOCX)
		  ||  embeddingType.equals(EmbeddingType.PPT)
		  ||  embeddingType.equals(EmbeddingType.PPTX)
		  ||  embeddingType.equals(EmbeddingType.VSD)
		  ||  embeddingType.equals(EmbeddingType.VSDX)
		  ||  embeddingType.equals(EmbeddingType.XLS)
		  ||  embeddingType.equals(EmbeddingType.XLSX)) ) {
			throw new OLEException(MESSAGES[6] + embeddingType.name());
		}
	}


    /**
     * Convenience embed method for Office documents with an explicit image MIME type and style
     *
     * @param embeddingType - {@link com.seltario.ole.EmbeddingType} according to the object being embedded
     * @param caption - Caption
     * @param embeddingContent - The embedded contents, e.g. DOC, XLS, etc.
     * @param layoutContent - The image shown for the embedding.
     * @param mime - The MIME type of the image.
     * @param style - The style of the image.
     * @throws OLEException
     */
    public R embedOffice(EmbeddingType embeddingType,
                       String caption,
                       byte[] embeddingContent, byte[] layoutContent,
                       String mime, String style
    ) throws OLEException {
	    
	    validateType(embeddingType);
		    
	    return createEmbedding(embeddingType, caption, null, null,
			    embeddingContent, null, layoutContent, mime, style);
    }

    /**
     * Convenience link method for Office documents.
     *
     * @param embeddingType - {@link com.seltario.ole.EmbeddingType} according to the object being linked
     * @param caption - Caption
     * @param targetURL - The target URL pointing to the OLE object
     * @param layoutContent - The image shown for the link.
     * @throws OLEException
     */
    public R linkOffice(EmbeddingType embeddingType, String caption, String targetURL,
                      byte[] layoutContent) throws OLEException {
	    validateType(embeddingType);
	    
	    return link(embeddingType, caption, null, null,
			    targetURL, layoutContent, null, null);
    }


    /**
     * Convenience link method for Office documents with an explicit image MIME type and style.
     *
     * @param embeddingType - {@link com.seltario.ole.EmbeddingType} according to the object being linked
     * @param caption - Caption
     * @param targetURL - The target URL pointing to the OLE object
     * @param layoutContent - The image shown for the link.
     * @param mime - The MIME type of the image.
     * @param style - The style of the image.
     * @throws OLEException
     */
    public R linkOffice(EmbeddingType embeddingType, String caption, String targetURL,
                      byte[] layoutContent, String mime,
                      String style) throws OLEException {
	    validateType(embeddingType);
    
	    return createEmbedding(embeddingType, caption, null, null,
			    null, targetURL, layoutContent, mime, style);
    }


    /**
     * Embed an object into a WordML document.
     *
     * @param embeddingType - {@link com.seltario.ole.EmbeddingType} according to the object being embedded
     * @param caption - Caption
     * @param pathname - The local path of the object
     * @param command - The command
     * @param embeddingContent - The embedded contents, e.g. DOC, XLS, etc.
     * @param layoutContent - The image shown for the embedding.
     * @return R - The run containing the OLE object embedding.
     * @throws OLEException
     */
    public R embed(EmbeddingType embeddingType,
    		String caption, String pathname,
            String command, byte[] embeddingContent, byte[] layoutContent
    ) throws OLEException {
	    return createEmbedding(embeddingType, caption, pathname, command,
			    embeddingContent, null, layoutContent, null, null);
    }

    /**
     * Embed an object into a WordML document with an explicit image MIME type and style.
     *
     * @param embeddingType - {@link com.seltario.ole.EmbeddingType} according to the object being embedded
     * @param caption - Caption
     * @param pathname - The local path of the object
     * @param command - The command
     * @param embeddingContent - The embedded contents, e.g. DOC, XLS, etc.
     * @param layoutContent - The image shown for the embedding.
     * @param mime - The MIME type of the image.
     * @param style - The style of the image.
     * @return R - The run containing the OLE object embedding.
     * @throws OLEException
     */
    public R embed(EmbeddingType embeddingType,
                 String caption, String pathname,
                 String command, byte[] embeddingContent, byte[] layoutContent,
                 String mime, String style
    ) throws OLEException {

	    return createEmbedding(embeddingType, caption, pathname, command,
			    embeddingContent, null, layoutContent, mime, style);
    }

    /**
     * Create a link to an object.
     *
     * @param embeddingType - {@link com.seltario.ole.EmbeddingType} according to the object being linked
     * @param caption - Caption
     * @param pathname - The local path of the object
     * @param command - The command
     * @param targetURL - The target URL pointing to the OLE object
     * @param layoutContent - The image shown for the link.
     * @throws OLEException
     */
    public R link(EmbeddingType embeddingType,
    		String caption, String pathname,
            String command, String targetURL, byte[] layoutContent
    ) throws OLEException {

	    return link(embeddingType, caption, pathname, command,
			    targetURL, layoutContent, null, null);
    }

    /**
     * Create a link to an object with an explicit image MIME type and style.
     *
     * @param embeddingType - {@link com.seltario.ole.EmbeddingType} according to the object being linked
     * @param caption - Caption
     * @param pathname - The local path of the object
     * @param command - The command
     * @param targetURL - The target URL pointing to the OLE object
     * @param layoutContent - The image shown for the link.
     * @param mime - The MIME type of the image.
     * @param style - The style of the image.
     * @return R - The run containing the OLE object.
     * @throws OLEException
     */
    public R link(EmbeddingType embeddingType,
                String caption, String pathname,
                String command, String targetURL, byte[] layoutContent,
                String mime, String style
    ) throws OLEException {

	    return createEmbedding(embeddingType, caption, pathname, command,
			    null, targetURL, layoutContent, mime, style);
    }

    private R createEmbedding(EmbeddingType embeddingType,
		                    String caption, String pathname,
		                    String command, byte[] embedByteContent, String targetURL, byte[] layoutContent,
		                    String mime, String style
    ) throws OLEException {
	    return createEmbeddingCore(null, embeddingType, caption, pathname,
                        command, embedByteContent, targetURL, layoutContent, mime, style);
    }


	private R createEmbeddingCore(Integer paragraphNum, EmbeddingType embeddingType,
			String caption, String localFile,
			String command, byte[] embedByteContent, String targetURL,
			byte[] layoutContent, String mime, String style

	) throws OLEException
	{
		// PDF and OpenDocument types are not handled here
		if (embeddingType==null
		  || embeddingType.equals(EmbeddingType.PDF)
		  || embeddingType.equals(EmbeddingType.ODP)
		  || embeddingType.equals(EmbeddingType.ODS)
		  || embeddingType.equals(EmbeddingType.ODT)) {
			throw new OLEException(MESSAGES[5]);
		}

		try {
			boolean isEmbedding = true;

			if (layoutContent == null) {
				// No image was given, so one is generated for the type and caption
				EmbeddingPlaceholder preview = new EmbeddingPlaceholder();
				try {
					layoutContent = preview.renderEmbedding(embeddingType, caption);
				} catch (IOException e) {
					throw new OLEException(MESSAGES[0], e);
				}
				mime = preview.getMimeType();
				style = preview.getStyle();
			}

			boolean noContent = embedByteContent == null;

			Relationship rel;
			if (noContent
			  && (embeddingType.equals(EmbeddingType.DOC)
				 || embeddingType.equals(EmbeddingType.DOCX)
				 || embeddingType.equals(EmbeddingType.PPT)
				 || embeddingType.equals(EmbeddingType.PPTX)
				 || embeddingType.equals(EmbeddingType.VSD)
				 || embeddingType.equals(EmbeddingType.VSDX)
				 || embeddingType.equals(EmbeddingType.XLS)
				 || embeddingType.equals(EmbeddingType.XLSX))) {
				// Office document without content: only an external relationship to the target
				rel = new ObjectFactory().createRelationship();
				rel.setType(MESSAGES[2]);
				rel.setTarget(targetURL); 
				rel.setTargetMode(MESSAGES[4]);
				mainPart.getRelationshipsPart().addRelationship(rel);
			} else {
				BinaryPart part = OlePartLookup.find(OlePartLookup.PackageRoot.word, embeddingType, embedByteContent);
				if (part == null) {
					part = new OleObjectBinaryPart();

					// Then add this content to the part.
					OleEmbedding ole = new OleEmbedding((OleObjectBinaryPart) part);
					ole.writeEmbedding(embeddingType);
					if (noContent) {
						ole.replaceEmbeddingDefault(caption, localFile, command);
					} else {
						ole.replaceEmbedding(caption, localFile, command, embedByteContent);
					}
					try {
						ole.writeHeaderStream(isEmbedding);
					} catch (FileNotFoundException e) {
						// OK
					}
				}
				rel = mainPart.addTargetPart(part, RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);
			}

			// Handle the layout content
			BinaryPartAbstractImage imagePart;
			if (mime==null) {

				imagePart 
				   = BinaryPartAbstractImage.createImagePart(wordprocessingPackage, layoutContent);
				
				if (style==null) {
					style = ImageIdResolver.resolve(imagePart);
					logger.debug(MESSAGES[3] + style);
				}
			} else {
				imagePart   = BinaryPartAbstractImage.createImagePart(wordprocessingPackage, wordprocessingPackage.getMainDocumentPart(), 
					layoutContent, mime);				
			}
			String imageRelId = imagePart.getSourceRelationship().getId();

			if (paragraphNum == null) {

				R run = createRun(embeddingType, style, noContent, rel, imageRelId, isEmbedding);
				shapetypeMissing = false;
				return run;

			} else {
				
				insertOleParagraph(paragraphNum.intValue(), embeddingType, style, noContent, rel, imageRelId, isEmbedding);
				shapetypeMissing = false;
				return null;

			}
			
		} catch (OLEException ex) {
			logger.error(ex.getMessage(), ex);
			throw ex;
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			throw new OLEException(ex);
		}
	}

    }
