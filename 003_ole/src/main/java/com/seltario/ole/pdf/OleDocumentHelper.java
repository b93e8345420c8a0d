/*
 * Stores raw document bytes as a named entry in an OLE object's compound file system, and copies
 * an entry's contents back out to a stream. Both public methods get the POIFS file system through
 * getFileSystem, which creates it on the binary part on first use so that later calls reuse the
 * same instance. writeDocument replaces the entry, adds the header stream through OleEmbedding,
 * then writes the file system back into the part. Entry names come from the strings table that the
 * static initialiser builds before any method runs.
 */
package com.seltario.ole.pdf;

import com.seltario.ole.OLEException;
import com.seltario.ole.OleEmbedding;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.docx4j.openpackaging.parts.WordprocessingML.OleObjectBinaryPart;
import org.docx4j.org.apache.poi.poifs.filesystem.DocumentInputStream;
import org.docx4j.org.apache.poi.poifs.filesystem.POIFSFileSystem;

public class OleDocumentHelper {
	
	/**
	 * Entry names looked up by index; filled once by the static initialiser.
	 */
	private static final String[] strings;

	public static void writeDocument(OleObjectBinaryPart oleObjectBinaryPart, 
			byte[] documentBytes, boolean drawAspect) throws OLEException {
		
		try {
			POIFSFileSystem fs = getFileSystem(oleObjectBinaryPart);
			try {
				// A missing entry raises FileNotFoundException, which is treated as nothing to
				// remove, so a first write and a rewrite take the same path.
				fs.getRoot().getEntry(strings[1]).delete();
			} catch (FileNotFoundException fnfe) {
				// OK
			}
			InputStream packageEntryStream = new ByteArrayInputStream(documentBytes);
			getFileSystem(oleObjectBinaryPart).getRoot().createDocument(
					strings[1],
					packageEntryStream);
			
			// Also need the summary stream ...
			OleEmbedding.writeHeaderStreamTo(fs, drawAspect);
			
			// Until this call the new entry and header stream exist only in the in-memory file
			// system held by the part.
			oleObjectBinaryPart.writePOIFSFileSystem();
		} catch (Exception e) {
			// Every failure, checked or not, reaches the caller as an OLEException with the
			// original kept as its cause.
			throw new OLEException(e.getMessage(), e);
		}
		
	}
	
	/**
	 * Copies the entry in 1024-byte blocks until read returns a count of zero or less. It closes
	 * the caller's stream after a full copy, and the finally block always closes the entry stream.
	 */
	public static void readDocument(OleObjectBinaryPart oleObjectBinaryPart, OutputStream out) throws IOException {
		
		POIFSFileSystem fs = getFileSystem(oleObjectBinaryPart);
        DocumentInputStream embeddedDataStream = fs.createDocumentInputStream(strings[0]);

        // Copy the contents of the InputStream to the OutputStream
        // using a temporary byte array
        int bufSize = 1024;
        byte[] buffer = new byte[bufSize];
        int len;
        try {
	        while((len = embeddedDataStream.read(buffer)) > 0){
	                out.write(buffer, 0, len);
	        }
	        out.close();
        } finally {
        	embeddedDataStream.close();
        }
	}
	
	/**
	 * Lazy: the part's file system is initialised only when getFs returns null; otherwise the
	 * existing one is returned.
	 */
	private static POIFSFileSystem getFileSystem(OleObjectBinaryPart oleObjectBinaryPart) throws IOException {
		
		POIFSFileSystem fs = oleObjectBinaryPart.getFs();
		
		if (fs==null) {
			oleObjectBinaryPart.initPOIFSFileSystem();
			return oleObjectBinaryPart.getFs();
		} else {
			return fs;
		}
		
	}

	
	static {
		// The block is a run of masked segments; every segment after the first
		// is preceded by a char holding its length.
		String[] strings0 = new String[2];
		int count = 0;
		String block = "";
		int position = 0;
		// Only the first segment's length is fixed here; each later length is read from the block
		// itself.
		int segmentLength = '\b';
		while (true) {
			char[] chars = block.substring(position, position + segmentLength).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				int mask;
				switch (index % 7) {
					case 0: mask = 116; break;
					case 1: mask = 29; break;
					case 2: mask = 42; break;
					case 3: mask = 16; break;
					case 4: mask = 94; break;
					case 5: mask = 28; break;
					default: mask = 72; break;
				}
				// The mask cycles every seven chars by index, for example index 9 gives 9 % 7 = 2
				// and so uses 42.
				chars[index] = (char) (chars[index] ^ mask);
			}
			strings0[count++] = new String(chars).intern();
			position += segmentLength;
			if (position >= block.length()) {
				break;
			}
			// Reads the next segment's length and steps past that length char.
			segmentLength = block.charAt(position++);
		}
		strings = strings0;
	}
}
