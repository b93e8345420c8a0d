package com.seltario.ole.embedding;

/**
 * Settings for the OLE markup that is built.
 */
public final class EmbeddingOptions {

	/**
	 * When set, the object is built without its shapetype and border: only the
	 * shape and the OLE object itself.
	 */
	public static boolean contentOnly;

	private EmbeddingOptions() {
	}
}
