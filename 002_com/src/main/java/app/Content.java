package app;

/**
 * Content that an {@link app.io.EncodingWriter} writes, as bytes or as text.
 */
public interface Content {

	/**
	 * @return the content as bytes
	 */
	byte[] toByteArray();

	/**
	 * @return the content as text
	 */
	@Override
	String toString();
}
