package com.seltario.ole.compound;

import com.seltario.ole.OLEException;

import java.io.ByteArrayOutputStream;

/**
 * A structure that is written as one stream of an OLE compound file.
 */
public interface OleStreamSource {

	/**
	 * @return the stream's bytes
	 */
	ByteArrayOutputStream toStream() throws OLEException;
}
