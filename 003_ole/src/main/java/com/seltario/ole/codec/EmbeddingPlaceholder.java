package com.seltario.ole.codec;

import com.seltario.ole.EmbeddingType;
import com.seltario.ole.OLEException;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.docx4j.org.capaxit.imagegenerator.Alignment;
import org.docx4j.org.capaxit.imagegenerator.Margin;
import org.docx4j.org.capaxit.imagegenerator.TextImage;
import org.docx4j.org.capaxit.imagegenerator.imageexporter.ImageType;
import org.docx4j.org.capaxit.imagegenerator.imageexporter.ImageWriter;
import org.docx4j.org.capaxit.imagegenerator.imageexporter.ImageWriterFactory;
import org.docx4j.org.capaxit.imagegenerator.impl.TextImageImpl;

public class EmbeddingPlaceholder {

	private final int height = 44;

	private int width;

	private String mimeType;

	private static final String[] STRINGS;

	static {
		String[] decoded = new String[33];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		int segmentLength = '\u001d';
		int offset = -1;
		boolean secondPart = false;
		// Each segment is preceded by its length; decode it with a rotating xor
		while (true) {
			offset++;
			char[] chars = packed.substring(offset, offset + segmentLength).toCharArray();
			int index = 0;
			do {
				int mask;
				switch (index % 7) {
					case 0:
						mask = 8;
						break;
					case 1:
						mask = 14;
						break;
					case 2:
						mask = 20;
						break;
					case 3:
						mask = 79;
						break;
					case 4:
						mask = 24;
						break;
					case 5:
						mask = 125;
						break;
					default:
						mask = 19;
						break;
				}
				chars[index] = (char) (chars[index] ^ mask);
				index++;
			} while (index < chars.length);
			decoded[count++] = new String(chars).intern();
			offset += segmentLength;
			if (offset < packedLength) {
				segmentLength = packed.charAt(offset);
				continue;
			}
			if (secondPart) {
				break;
			}
			secondPart = true;
			packed = "";
			packedLength = "".length();
			segmentLength = '\u0004';
			offset = -1;
		}
		STRINGS = decoded;
	}

	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}

	public String getMimeType() {
		return mimeType;
	}

	public String getStyle() {
		return ImageIdResolver.resolve(width, height, 96.0);
	}

	public byte[] renderStream(InputStream iconStream, String text) throws IOException {

		BufferedImage icon = ImageIO.read(iconStream);

		return renderTextImage(icon, text);

	}

	public byte[] renderEmbedding(EmbeddingType type, String text) throws IOException {

		int flag = mode;
		InputStream iconStream = null;
		byte[] result;
		
		try {
			iconStream = openIconStream(type);
			
			if (iconStream==null) {
				throw new IOException(STRINGS[12] + type.name());
			}
			
			if ((flag == 0 && text == null) || text.equals("") ) {
				width = height;
				// Just return the icon
				return  IOUtils.toByteArray(iconStream);
			} else {
				BufferedImage icon = ImageIO.read(iconStream);
				result = renderTextImage(icon, text);			
			}			
		} 		
		finally {
			if (iconStream != null) {
				iconStream.close();
			}
		}
		
		if (flag != 0) {
			OLEException.instanceCount++;
		}
		return result;
	}

	private byte[] renderTextImage(Image icon, String text) throws IOException {

		ByteArrayOutputStream out = null;
		try {
	        // Rough width estimate from the text length
			width = Math.round(Math.max(40, text.length() * 6)); 
			
			TextImage ti = new TextImageImpl(width, height, new Margin(0, -5));
	
			ti.write(icon, Math.round( (width/2) -16), 0);
	
			ti.setTextAligment(Alignment.CENTER);
	
			ti.write(text, 36);
	
			ImageWriter iw = ImageWriterFactory.getImageWriter(ImageType.PNG);
	
			out = new ByteArrayOutputStream();
	
			iw.writeImageToOutputStream(ti, out);
	
			return out.toByteArray();
		}
		finally {
			out.close();
		}
	}
	
	public static int mode;

	private InputStream openIconStream(EmbeddingType type) throws IOException {

		int flag = mode;
		String imageUrl = null;
		
		mimeType = STRINGS[9];
		
		if (flag != 0) {
			return BinaryCodec.openStream(type.equals(EmbeddingType.ODT) ? STRINGS[28] : null);
		}
		
		if (type.equals(EmbeddingType.ODT)) {							
			imageUrl = STRINGS[15];
		} else if (type.equals(EmbeddingType.ODP)) {										
			imageUrl = STRINGS[5];
		} else if (type.equals(EmbeddingType.ODS)) {										
			imageUrl = STRINGS[28];			
		}
		
		if (imageUrl != null) {
			return BinaryCodec.openStream(STRINGS[26] + imageUrl);
		}
		
		int iconSize = 32;
		
		if (type.equals(EmbeddingType.MMAP)) {						
			return BinaryCodec.openStream(STRINGS[1]);
		} else if (type.equals(EmbeddingType.MSG)) {	
			return BinaryCodec.openStream(STRINGS[20]);
		} else if (type.equals(EmbeddingType.PDF)) {	
			mimeType = STRINGS[14];
			return BinaryCodec.openStream(STRINGS[27]);
		} else if (type.equals(EmbeddingType.VSD) || type.equals(EmbeddingType.VSDX) || type.equals(EmbeddingType.VSDM) ) {										
			return BinaryCodec.openStream(STRINGS[0]);			
		} else if (type.equals(EmbeddingType.DOC)) {							
			imageUrl = STRINGS[29] + iconSize + STRINGS[21];
		} else if (type.equals(EmbeddingType.PPT)) {										
			imageUrl = STRINGS[32] + iconSize + STRINGS[3];
		} else if (type.equals(EmbeddingType.XLS)) {										
			imageUrl = STRINGS[11] + iconSize + STRINGS[3];			
		} else if (type.equals(EmbeddingType.DOCX)) {							
			imageUrl = STRINGS[4] + iconSize + STRINGS[3];
		} else if (type.equals(EmbeddingType.MPP)) {							
			imageUrl = STRINGS[13] + iconSize + STRINGS[3];
		} else if (type.equals(EmbeddingType.ONE) || type.equals(EmbeddingType.ONE_PKG)) {							
			imageUrl = STRINGS[8] + iconSize + STRINGS[3];
		} else if (type.equals(EmbeddingType.PPTX)) {										
			imageUrl = STRINGS[30] + iconSize + STRINGS[3];
		} else if (type.equals(EmbeddingType.XLSX)) {										
			imageUrl = STRINGS[16] + iconSize + STRINGS[3];
		} else if (type.equals(EmbeddingType.PDF)) {										
			imageUrl = STRINGS[10] + iconSize + STRINGS[3];
		} else if (type.equals(EmbeddingType.TXT)) {							
			imageUrl = STRINGS[6] + iconSize + STRINGS[3];
		} else if (type.equals(EmbeddingType.CSV)) {										
			imageUrl = STRINGS[18] + iconSize + STRINGS[3];
		} else if (type.equals(EmbeddingType.XML)) {							
			imageUrl = STRINGS[19] + iconSize + STRINGS[3];
		} else if (type.equals(EmbeddingType.HTML)) {							
			imageUrl = STRINGS[7] + iconSize + STRINGS[3];
		} else if (type.equals(EmbeddingType.MHT)) {										
			imageUrl = STRINGS[22] + iconSize + STRINGS[3];
		} else if (type.equals(EmbeddingType.ZIP)) {										
			imageUrl = STRINGS[31] + iconSize + STRINGS[3];
		} else if (type.equals(EmbeddingType.MOV)) {										
			imageUrl = STRINGS[17] + iconSize + STRINGS[3];
		} else if (type.equals(EmbeddingType.WAV)) {										
			imageUrl = STRINGS[24] + iconSize + STRINGS[3];
		} else if (type.equals(EmbeddingType.WMV)) {										
			imageUrl = STRINGS[23] + iconSize + STRINGS[3];
		}
		
		
		if (imageUrl == null) {
			return BinaryCodec.openStream(STRINGS[25]);
		} else {
			return BinaryCodec.openStream(STRINGS[2] + imageUrl);
		}
	}

	
	
}
