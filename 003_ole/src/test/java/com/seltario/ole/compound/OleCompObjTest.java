package com.seltario.ole.compound;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.docx4j.org.apache.poi.poifs.filesystem.Ole10Native;
import org.docx4j.org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.junit.jupiter.api.Test;

class OleCompObjTest {

	@Test
	void packageStreamIsReadBackFromTheFileSystem() throws Exception {
		byte[] data = "some content".getBytes(StandardCharsets.UTF_8);
		OleCompObj written = new OleCompObj("Label", "C:\\files\\notes.txt", "notes.txt", data);

		try (POIFSFileSystem fs = new POIFSFileSystem()) {
			fs.getRoot().createDocument(Ole10Native.OLE10_NATIVE,
					new ByteArrayInputStream(written.toStream().toByteArray()));

			OleCompObj read = OleCompObj.fromFileSystem(fs);

			assertEquals("Label", read.getLabel());
			assertEquals("C:\\files\\notes.txt", read.getFileName());
			assertEquals("notes.txt", read.getCommand());
			assertArrayEquals(data, read.getData());
		}
	}
}
