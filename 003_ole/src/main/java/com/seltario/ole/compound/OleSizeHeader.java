package com.seltario.ole.compound;

import com.seltario.ole.OLEException;
import com.seltario.ole.structure.RawStream;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.docx4j.org.apache.poi.poifs.filesystem.DirectoryNode;
import org.docx4j.org.apache.poi.poifs.filesystem.DocumentEntry;
import org.docx4j.org.apache.poi.poifs.filesystem.DocumentInputStream;
import org.docx4j.org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.docx4j.org.apache.poi.util.LittleEndian;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Three little-endian short values read from a 6 byte stream.
 */
public class OleSizeHeader implements OleStreamSource {
	
	protected static Logger	log;

	public static final String	label;
	private short			reserved;
	private short			sequence;
	private short			flags;
	private static final String[] STRINGS;

	static {
		String[] strings = new String[3];
		unpack("", '\b', strings, 0);
		STRINGS = strings;
		label = STRINGS[2];
		log = LoggerFactory.getLogger(OleSizeHeader.class);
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
				mask = 32;
				break;
			case 1:
				mask = 5;
				break;
			case 2:
				mask = 3;
				break;
			case 3:
				mask = 36;
				break;
			case 4:
				mask = 123;
				break;
			case 5:
				mask = 43;
				break;
			default:
				mask = 60;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
	
	public static OleSizeHeader fromFileSystem(POIFSFileSystem fs) throws FileNotFoundException, OLEException {
		
		try {
			return fromDirectory(fs.getRoot());
		} catch (FileNotFoundException e) {
			throw e;
		} catch (Exception e) {
			throw new OLEException(e);
		}
		
	}

	public static OleSizeHeader fromDirectory(DirectoryNode dir) throws OLEException, FileNotFoundException {
		
		try {
			DocumentEntry de = (DocumentEntry) dir.getEntry(STRINGS[0]);

			byte[] oleData = new byte[de.getSize()];
			try (DocumentInputStream dis = dir.createDocumentInputStream(de)) {
				dis.read(oleData);
			}
		
			return new OleSizeHeader(oleData);
		} catch (FileNotFoundException e) {
			log.warn(e.getMessage() );
			throw e;
		} catch (Exception e) {
			throw new OLEException(e);
		}
		
	}

	public OleSizeHeader(byte[] data) {
		boolean flag = RawStream.checkFlag;
		int offset = 0;
		if (flag) {
			offset = data.length;
		} else if (data.length != 6) {
			log.error(STRINGS[1] + data.length);
		}
		reserved = LittleEndian.getShort(data, offset);
		offset += 2;
		sequence = LittleEndian.getShort(data, offset);
		offset += 2;
		flags = LittleEndian.getShort(data, offset);
	}

	@Override
	public ByteArrayOutputStream toStream() throws OLEException {
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			byte[] lebuf = new byte[2];
			LittleEndian.putShort(lebuf, reserved);
			os.write(lebuf);
			LittleEndian.putShort(lebuf, sequence);
			os.write(lebuf);
			LittleEndian.putShort(lebuf, flags);
			os.write(lebuf);

			return os;

		} catch (IOException e) {
			throw new OLEException(e);
		}
	}

	/**
	 * Sets the reserved and flags values for the given state.
	 * 
	 * @param state
	 */
	public void applyFlag(boolean state) {
		boolean flag = RawStream.checkFlag;
		if (flag) {
			flags = 0x000D;
		} else if (state) {
			reserved = 0x0040;
			flags = 0x0001;
		} else {
			reserved = 0x0000;
			flags = 0x000D;
		}
	}

}
