/*
 * Writes one Content value to an output stream as raw bytes, Base64-encoded bytes or UTF-8 text,
 * then closes the stream. Constructors taking a file or file name open a FileOutputStream for it.
 * close() uses an atomic flag so the stream is closed at most once, however often it is called. A
 * static initializer builds the message fragments used when an unsupported mode is passed.
 */
package app.io;

import app.Content;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Writes out the contained value as a binary stream, {@link java.util.Base64}
 * encoded data, or String data. The writer is closed after a successful write.
 */
public class EncodingWriter implements Closeable {

	private final OutputStream out;
	/**
	 * Set by the first close() call; package-visible, so other code in the package can check
	 * whether this writer is closed.
	 */
	final AtomicBoolean closed = new AtomicBoolean();
	private static final String[] TEXT;

	static {
		String[] parts = new String[2];
		int index = 0;
		String packed = "";
		int pos = 0;
		int len = 17;
		// Each chunk is preceded by its length, except the first one
		while (true) {
			// Each character is XORed with mask(i), where i restarts at zero in every chunk.
			char[] chars = packed.substring(pos, pos + len).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				chars[i] ^= mask(i);
			}
			parts[index++] = new String(chars).intern();
			pos += len;
			if (pos >= packed.length()) {
				break;
			}
			// The char read here becomes the next chunk's length, and pos moves past it.
			len = packed.charAt(pos++);
		}
		TEXT = parts;
	}

	private static int mask(int i) {
		switch (i % 7) {
		case 0:
			return 110;
		case 1:
			return 44;
		case 2:
			return 91;
		case 3:
			return 78;
		case 4:
			return 81;
		case 5:
			return 15;
		default:
			return 92;
		}
	}

	public EncodingWriter(OutputStream out) {
		this.out = Objects.requireNonNull(out);
	}

	public EncodingWriter(File f) throws FileNotFoundException {
		this(new FileOutputStream(f));
	}

	public EncodingWriter(String fileName) throws FileNotFoundException {
		this(new File(fileName));
	}

	public void write(Content content, EncodingMode encoding) throws IOException {

		switch (encoding) {
		case BINARY:				
			out.write(content.toByteArray());
			break;
		case BASE64:
			out.write(Base64.getEncoder().encode(content.toByteArray()));
			break;
		case STRING:
			out.write(content.toString().getBytes(StandardCharsets.UTF_8));
			break;
		default:
			throw new IllegalArgumentException(
					EncodingMode.class.getName() + TEXT[1] + String.valueOf(encoding) + TEXT[0]);
		}
		// Reached only after a successful write; if the write throws, the stream stays open and
		// the caller must close it.
		this.close();

	}

	public void write(Content content) throws IOException {
		write(content, EncodingMode.BINARY);
	}

	@Override
	public void close() throws IOException {
		// compareAndSet lets only the first caller close the stream, so repeated or concurrent
		// close() calls do nothing.
		if (this.closed.compareAndSet(false, true)) {
			out.close();
		}
	}
}
