package com.seltario.ole.pdf;

import com.seltario.ole.OLEException;
import com.seltario.ole.codec.ImageIdResolver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.jpedal.PdfDecoder;
import org.jpedal.fonts.FontMappings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Render an image representing a PDF.
 * 
 *
 */
public class PdfPageImage {
	
	protected static Logger log = LoggerFactory.getLogger(PdfPageImage.class);
	
	public PdfPageImage(byte[] pdfAsByteArray) {
		
		this.pdfBytes = pdfAsByteArray;
		
	}
	
	private byte[] pdfBytes;
	
	private int height;
	
	public int getHeight() {
		return height;
	}
	private int width;
	
	public int getWidth() {
		return width;
	}
	
	private final String label = strings[2];
			
	public byte[] renderPageImage() throws OLEException {
		
		byte[] result;
		PdfDecoder currentPdfDecoder = null;
		try {
            // Set up page display      
            currentPdfDecoder = new PdfDecoder(true);

            FontMappings.setFontReplacements();
            
            currentPdfDecoder.openPdfArray(pdfBytes); 

            currentPdfDecoder.setExtractionMode(0, 
            		1f );
            
            int pageToRender = 1;
            BufferedImage image = currentPdfDecoder.getPageAsImage(pageToRender); //gets bufferedImage         
            
            this.height = image.getHeight();
            this.width = image.getWidth();
                                          
            // write to a Stream
    		ByteArrayOutputStream out = new ByteArrayOutputStream();  
    		
    		ImageIO.write(image, strings[0], out);
    		out.flush();
    		result = out.toByteArray();
    		out.close();
    		
		} catch (Exception e) {
			throw new OLEException(e);
		} finally {
			if (currentPdfDecoder != null) {
				currentPdfDecoder.closePdfFile();   // this should close the file
			}
		}
		if (forceFlag) {OLEException.instanceCount++;}
		return result;
		
	}
	
	public String getMimeType() {
		return strings[1];
	}
	
	public String getSizeString() {
		
		// size of the rendered page at 96 dpi
		return ImageIdResolver.resolve(width, height, 96.0);		
	}
	
	private final static String[] strings;
	public static boolean forceFlag;
	static {
		// The block is a run of masked segments; every segment after the first
		// is preceded by a char holding its length.
		String[] strings0 = new String[3];
		int count = 0;
		String block = "";
		int position = 0;
		int segmentLength = '\u0003';
		while (true) {
			char[] chars = block.substring(position, position + segmentLength).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				int mask;
				switch (index % 7) {
					case 0: mask = 105; break;
					case 1: mask = 100; break;
					case 2: mask = 108; break;
					case 3: mask = 53; break;
					case 4: mask = 60; break;
					case 5: mask = 74; break;
					default: mask = 55; break;
				}
				chars[index] = (char) (chars[index] ^ mask);
			}
			strings0[count++] = new String(chars).intern();
			position += segmentLength;
			if (position >= block.length()) {
				break;
			}
			segmentLength = block.charAt(position++);
		}
		strings = strings0;
	}
	
}
