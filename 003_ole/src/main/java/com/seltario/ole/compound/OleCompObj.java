package com.seltario.ole.compound;

import com.seltario.ole.OLEException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Objects;

import org.docx4j.org.apache.poi.poifs.filesystem.Ole10Native;
import org.docx4j.org.apache.poi.poifs.filesystem.Ole10NativeException;
import org.docx4j.org.apache.poi.poifs.filesystem.POIFSFileSystem;

/**
 * The OLE1 package stream (Ole10Native) that carries an embedded file: its label,
 * file name, command and content.
 */
public class OleCompObj implements OleStreamSource {

	private final Ole10Native ole10;

	/**
	 * A package of the given content; a missing label, file name or command is
	 * written as empty.
	 */
	public OleCompObj(String label, String fileName, String command, byte[] data) {
		this(new Ole10Native(Objects.toString(label, ""), Objects.toString(fileName, ""),
				Objects.toString(command, ""), data));
	}

	/**
	 * A package with no content, for a file that is only named.
	 */
	public OleCompObj(String label, String fileName, String command) {
		this(label, fileName, command, new byte[0]);
	}

	private OleCompObj(Ole10Native ole10) {
		this.ole10 = ole10;
	}

	/**
	 * Reads the package stream of an OLE object's file system.
	 */
	public static OleCompObj fromFileSystem(POIFSFileSystem fs) throws OLEException, IOException {
		try {
			return new OleCompObj(Ole10Native.createFromEmbeddedOleObject(fs));
		} catch (Ole10NativeException e) {
			throw new OLEException(e);
		}
	}

	@Override
	public ByteArrayOutputStream toStream() throws OLEException {
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			ole10.writeOut(os);
			return os;
		} catch (IOException e) {
			throw new OLEException(e);
		}
	}

	public String getLabel() {
		return ole10.getLabel();
	}

	public String getFileName() {
		return ole10.getFileName();
	}

	public String getCommand() {
		return ole10.getCommand();
	}

	public byte[] getData() {
		return ole10.getDataBuffer();
	}
}
