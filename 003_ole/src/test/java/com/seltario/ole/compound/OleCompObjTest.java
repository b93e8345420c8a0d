/*
 * Round-trips OleCompObj through a POIFS file system. Its stream is stored as the Ole10Native
 * document and read back with fromFileSystem, which must return the same label, file name, command
 * and data.
 */
package com.seltario.ole.compound;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.docx4j.org.apache.poi.poifs.filesystem.Ole10Native;
import org.docx4j.org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.junit.jupiter.api.Test;

class OleCompObjTest {

	private static OleCompObj writtenAndReadBack(OleCompObj written) throws Exception {
		try (POIFSFileSystem fs = new POIFSFileSystem()) {
			// The document must carry the Ole10Native.OLE10_NATIVE name, because fromFileSystem
			// reads the package from the stream with that name.
			fs.getRoot().createDocument(Ole10Native.OLE10_NATIVE,
					new ByteArrayInputStream(written.toStream().toByteArray()));
			return OleCompObj.fromFileSystem(fs);
		}
	}

	@Test
	void packageStreamIsReadBackFromTheFileSystem() throws Exception {
		byte[] data = "some content".getBytes(StandardCharsets.UTF_8);

		OleCompObj read = writtenAndReadBack(new OleCompObj("Label", "C:\\files\\notes.txt", "notes.txt", data));

		assertEquals("Label", read.getLabel());
		assertEquals("C:\\files\\notes.txt", read.getFileName());
		assertEquals("notes.txt", read.getCommand());
		assertArrayEquals(data, read.getData());
	}

	@Test
	void missingFileNameAndCommandAreWrittenEmpty() throws Exception {
		// The constructor writes a null file name and command as "" through Objects.toString. So
		// they read back as empty strings, not null, while the data is still kept.
		OleCompObj read = writtenAndReadBack(new OleCompObj("Label", null, null, new byte[] { 1, 2 }));

		assertEquals("", read.getFileName());
		assertEquals("", read.getCommand());
		assertArrayEquals(new byte[] { 1, 2 }, read.getData());
	}
}
