package app.codec.output;

/**
 * How an {@link EncodingWriter} writes a payload.
 */
public enum Encoding {
    /** The payload's bytes as they are. */
    BINARY,
    /** The payload's bytes in Base64. */
    BASE64,
    /** The payload's text in UTF-8. */
    STRING
}
