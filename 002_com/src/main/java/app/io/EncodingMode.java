package app.io;

/**
 * How an {@link EncodingWriter} writes content.
 */
public enum EncodingMode {
	/** The content's bytes as they are. */
	BINARY,
	/** The content's bytes in Base64. */
	BASE64,
	/** The content's text in UTF-8. */
	STRING
}
