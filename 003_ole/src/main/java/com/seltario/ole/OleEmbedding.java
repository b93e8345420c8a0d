package com.seltario.ole;

import com.seltario.ole.codec.BinaryCodec;
import com.seltario.ole.codec.EmbeddingPlaceholder;
import com.seltario.ole.compound.OleCompObj;
import com.seltario.ole.compound.OleSizeHeader;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.WordprocessingML.OleObjectBinaryPart;
import org.docx4j.org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OleEmbedding {
	protected static Logger log;
	private OleObjectBinaryPart binaryPart;

	private static final String[] strings;

	public OleEmbedding(OleObjectBinaryPart binaryPart) {
		this.binaryPart = binaryPart;
	}

	public static OleObjectBinaryPart createBinaryPart() {
		try {
			return new OleObjectBinaryPart(new PartName(strings[5]));
		} catch (InvalidFormatException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static OleObjectBinaryPart createOlePart() {
		try {
			return new OleObjectBinaryPart(new PartName(strings[6]));
		} catch (InvalidFormatException e) {
			e.printStackTrace();
		}
		return null;
	}

	public void writeEmbedding(EmbeddingType embedType) throws OLEException {
		try {
			this.binaryPart.setBinaryData(BinaryCodec.load(strings[4] + embedType.getResourceName()));
		} catch (IOException e) {
			log.error(strings[1] + embedType.getResourceName(), e);
			throw new OLEException(strings[12] + embedType.getResourceName());
		}
	}

	public boolean deleteSecondaryEntry() throws IOException, FileNotFoundException {
		boolean b = getFileSystem().getRoot().getEntry(strings[10]).delete();
		this.binaryPart.writePOIFSFileSystem();
		return b;
	}

	private POIFSFileSystem getFileSystem() throws IOException {
		int mode = EmbeddingPlaceholder.mode;
		if (mode == 0 && this.binaryPart == null) {
			log.error(strings[8]);
			return null;
		}
		POIFSFileSystem system = this.binaryPart.getFs();
		if (mode != 0 || system != null) {
			return system;
		}
		// no file system yet: create one from the part's data
		this.binaryPart.initPOIFSFileSystem();
		return this.binaryPart.getFs();
	}

	public void replaceEmbedding(String label, String fileName, String command, byte[] comObjContent) throws OLEException {
		try {
			getFileSystem().getRoot().getEntry(strings[11]).delete();
		} catch (Exception exception) {}
		try {
			OleCompObj comObj = new OleCompObj(
				label,
				fileName,
				command,
				comObjContent);
			getFileSystem().getRoot().createDocument(
				strings[11],
				new ByteArrayInputStream(comObj.toStream().toByteArray()));
			this.binaryPart.writePOIFSFileSystem();
		} catch (IOException e) {
			throw new OLEException(e);
		}
	}

	public void replaceEmbeddingDefault(String label, String fileName, String command) throws OLEException {
		try {
			getFileSystem().getRoot().getEntry(strings[0]).delete();
		} catch (Exception exception) {}
		try {
			OleCompObj comObj = new OleCompObj(label, fileName, command);
			getFileSystem().getRoot().createDocument(
				strings[11],
				new ByteArrayInputStream(comObj.toStream().toByteArray()));
			this.binaryPart.writePOIFSFileSystem();
		} catch (IOException e) {
			throw new OLEException(e);
		}
	}

	public OleCompObj parseEmbedding() throws OLEException, IOException {
		return OleCompObj.fromFileSystem(getFileSystem());
	}

	public boolean deletePrimaryEntry() throws IOException, FileNotFoundException {
		boolean b = getFileSystem().getRoot().getEntry(strings[7]).delete();
		this.binaryPart.writePOIFSFileSystem();
		return b;
	}

	public boolean deleteTertiaryEntry() throws IOException, FileNotFoundException {
		boolean b = getFileSystem().getRoot().getEntry(strings[9]).delete();
		this.binaryPart.writePOIFSFileSystem();
		return b;
	}

	public boolean deleteQuaternaryEntry() throws IOException, FileNotFoundException {
		boolean b = getFileSystem().getRoot().getEntry(strings[3]).delete();
		this.binaryPart.writePOIFSFileSystem();
		return b;
	}

	protected void writeHeaderStream(boolean drawAspect) throws OLEException, FileNotFoundException, IOException {
		OleSizeHeader header = OleSizeHeader.fromFileSystem(getFileSystem());
		header.applyFlag(drawAspect);
		byte[] bytes = header.toStream().toByteArray();
		getFileSystem().getRoot().getEntry(strings[2]).delete();
		getFileSystem().getRoot().createDocument(strings[2], new ByteArrayInputStream(bytes));
		this.binaryPart.writePOIFSFileSystem();
	}

	public static void writeHeaderStreamTo(POIFSFileSystem fileSystem, boolean drawAspect) throws OLEException, FileNotFoundException, IOException {
		OleSizeHeader header = OleSizeHeader.fromFileSystem(fileSystem);
		header.applyFlag(drawAspect);
		byte[] bytes = header.toStream().toByteArray();
		fileSystem.getRoot().getEntry(strings[2]).delete();
		fileSystem.getRoot().createDocument(strings[2], new ByteArrayInputStream(bytes));
	}

	static {
		String[] decoded = new String[13];
		int count = 0;
		String encoded = "";
		int encodedLength = encoded.length();
		char segmentLength = '\f';
		int offset = -1;
		boolean secondBlock = false;
		while (true) {
			offset++;
			char[] chars = encoded.substring(offset, offset + segmentLength).toCharArray();
			// each character is XORed with a repeating seven-value key
			for (int index = 0; index < chars.length; index++) {
				int key;
				switch (index % 7) {
					case 0:
						key = 84;
						break;
					case 1:
						key = 111;
						break;
					case 2:
						key = 2;
						break;
					case 3:
						key = 116;
						break;
					case 4:
						key = 67;
						break;
					case 5:
						key = 68;
						break;
					default:
						key = 40;
						break;
				}
				chars[index] = (char) (chars[index] ^ key);
			}
			decoded[count++] = new String(chars).intern();
			offset += segmentLength;
			if (offset < encodedLength) {
				segmentLength = encoded.charAt(offset);
				continue;
			}
			if (secondBlock) {
				break;
			}
			encoded = "";
			encodedLength = encoded.length();
			segmentLength = '\f';
			offset = -1;
			secondBlock = true;
		}
		strings = decoded;
		log = LoggerFactory.getLogger(OleEmbedding.class);
	}
}
