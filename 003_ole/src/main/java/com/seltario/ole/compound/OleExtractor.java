package com.seltario.ole.compound;

import com.seltario.ole.OLEException;
import com.seltario.ole.structure.OleHeader;
import com.seltario.ole.structure.RawStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.docx4j.openpackaging.packages.OpcPackage;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.WordprocessingML.OleObjectBinaryPart;
import org.docx4j.org.apache.poi.poifs.filesystem.DirectoryNode;
import org.docx4j.org.apache.poi.poifs.filesystem.DocumentEntry;
import org.docx4j.org.apache.poi.poifs.filesystem.DocumentInputStream;
import org.docx4j.org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads a stream from an OLE directory: a fixed header followed by the remaining bytes.
 */
public class OleExtractor implements OleStreamSource {
	
	protected static Logger	log;

	public static final String	label;
	private OleHeader		header;
	private RawStream		body;
	private static final String[] STRINGS;

	static {
		String[] strings = new String[10];
		int count = unpack("", '\r', strings, 0);
		unpack("", '\b', strings, count);
		STRINGS = strings;
		label = STRINGS[1];
		log = LoggerFactory.getLogger(OleExtractor.class);
	}

	/**
	 * Splits a packed string into segments (each following segment's length is
	 * stored in the char before it) and stores the decoded segments from index on.
	 */
	private static int unpack(String packed, int length, String[] out, int index) {
		int pos = 0;
		while (true) {
			out[index++] = decode(packed.substring(pos, pos + length));
			pos += length;
			if (pos >= packed.length())
				return index;
			length = packed.charAt(pos);
			pos++;
		}
	}

	/**
	 * Strings are stored XOR-masked; this restores the plain text.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 7) {
			case 0:
				mask = 26;
				break;
			case 1:
				mask = 37;
				break;
			case 2:
				mask = 48;
				break;
			case 3:
				mask = 113;
				break;
			case 4:
				mask = 5;
				break;
			case 5:
				mask = 21;
				break;
			default:
				mask = 68;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
	
	public static OleExtractor fromFileSystem(POIFSFileSystem fs) throws FileNotFoundException, OLEException {
		
		try {
			return fromDirectory(fs.getRoot());
		} catch (FileNotFoundException e) {
			throw e;
		} catch (Exception e) {
			throw new OLEException(e);
		}
		
	}

	public static OleExtractor fromDirectory(DirectoryNode dir) throws OLEException, FileNotFoundException {
		
		try {
			DocumentEntry de = (DocumentEntry) dir.getEntry(STRINGS[6]);

			byte[] oleData = new byte[de.getSize()];
			try (DocumentInputStream dis = dir.createDocumentInputStream(de)) {
				dis.read(oleData);
			}
		
			return new OleExtractor(oleData);
		} catch (FileNotFoundException e) {
			log.warn(e.getMessage() );
			throw e;
		} catch (Exception e) {
			throw new OLEException(e);
		}
		
	}
	
	public OleExtractor(byte[] data) throws OLEException {
		header = new OleHeader(data);
		System.out.println(STRINGS[7] + header.getMajorVersion());
		System.out.println(STRINGS[2] + header.getSectorShift());
		int offset = 28;
		body = new RawStream(data, offset);
	}

	
public static void main(String[] args) throws Exception {
		

		OpcPackage opcPackage = OpcPackage
				.load(new File(
						System.getProperty(STRINGS[3])
								+ STRINGS[0]));

		// Find OLE object
		OleObjectBinaryPart oleObjectBinaryPart = (OleObjectBinaryPart) opcPackage.getParts().get(
				new PartName(STRINGS[9]));
		

		OleExtractor oleExtractor = OleExtractor.fromFileSystem(oleObjectBinaryPart.getFs() );
		
		
		try {				
			FileUtils.writeByteArrayToFile(new File(
					System.getProperty(STRINGS[8]) + STRINGS[5]),
					oleExtractor.body.getData() );
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


@Override
public ByteArrayOutputStream toStream() throws OLEException {
	throw new UnsupportedOperationException(STRINGS[4]);
}

}
