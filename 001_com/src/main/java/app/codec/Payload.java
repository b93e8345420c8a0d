package app.codec;

/**
 * Content that an {@link app.codec.output.EncodingWriter} writes, as bytes or as text.
 */
public interface Payload {

    /**
     * @return the content as bytes
     */
    byte[] toBytes();

    /**
     * @return the content as text
     */
    @Override
    String toString();
}
