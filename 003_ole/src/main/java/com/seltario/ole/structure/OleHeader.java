package com.seltario.ole.structure;

import com.seltario.ole.OLEException;

import org.docx4j.org.apache.poi.util.LittleEndian;

/**
 * Fixed 28 byte little-endian header read from the start of an OLE stream.
 */
public class OleHeader {

	private short majorVersion;
	private int minorVersion;
	private short byteOrder;
	private int sectorShift; 
	private int miniSectorShift; 
	private int fatSectorCount;
	private int directoryStart; 
	private int miniStreamCutoff;
	private static final String ERROR_MESSAGE = decode("");

	/**
	 * Strings are stored XOR-masked; this restores the plain text.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 7) {
			case 0:
				mask = 90;
				break;
			case 1:
				mask = 100;
				break;
			case 2:
				mask = 116;
				break;
			case 3:
				mask = 42;
				break;
			case 4:
				mask = 88;
				break;
			case 5:
				mask = 10;
				break;
			default:
				mask = 104;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	public OleHeader(byte[] data) throws OLEException {
		boolean flag = RawStream.checkFlag;
		int offset = 0;
		if (flag)
			offset = data.length;
		else if (data.length < 28)
			throw new OLEException(ERROR_MESSAGE);
		majorVersion = LittleEndian.getShort(data, offset);
		offset += 2;
		minorVersion = LittleEndian.getInt(data, offset);
		offset += 4;
		byteOrder = LittleEndian.getShort(data, offset);
		offset += 2;
		sectorShift = LittleEndian.getInt(data, offset);
		offset += 4;
		miniSectorShift = LittleEndian.getInt(data, offset);
		offset += 4;
		fatSectorCount = LittleEndian.getInt(data, offset);
		offset += 4;
		directoryStart = LittleEndian.getInt(data, offset);
		offset += 4;
		miniStreamCutoff = LittleEndian.getInt(data, offset);
		offset += 4;
		if (flag)
			OLEException.instanceCount++;
	}

	public int getMajorVersion() {
		return majorVersion;
	}

	public int getSectorShift() {
		return sectorShift;
	}
}
