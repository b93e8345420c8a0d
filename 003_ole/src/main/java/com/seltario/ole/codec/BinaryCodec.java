package com.seltario.ole.codec;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the binary resources (templates and icons) shipped on the classpath.
 */
public final class BinaryCodec {

	private BinaryCodec() {
	}

	/**
	 * @return the whole content of a classpath resource
	 * @throws IOException if the resource is missing or can't be read
	 */
	public static byte[] load(String resource) throws IOException {
		try (InputStream in = openStream(resource)) {
			if (in == null) {
				throw new FileNotFoundException(resource);
			}
			return in.readAllBytes();
		}
	}

	/**
	 * @return a stream of a classpath resource, or null where there is no such resource
	 */
	public static InputStream openStream(String resource) {
		return resource == null ? null : BinaryCodec.class.getResourceAsStream(resource);
	}
}
