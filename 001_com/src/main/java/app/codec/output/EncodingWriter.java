/*
 * Writes a single Payload to an output stream in one of three encodings and then closes the
 * stream, so each writer carries at most one payload. The File and file-name constructors open a
 * FileOutputStream on that file and hand it to the stream constructor. close uses an atomic flag
 * so the underlying stream is closed at most once, whether close is called by write, by the caller
 * or by both.
 */
package app.codec.output;

import app.codec.Payload;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

public class EncodingWriter implements Closeable {
    private final OutputStream output;
    /**
     * Package-private; flips once from false to true so only the first close call reaches the
     * stream, even under concurrent calls.
     */
    final AtomicBoolean closed = new AtomicBoolean(false);

    public EncodingWriter(OutputStream stream) {
        // A null stream fails here with NullPointerException instead of at the first write.
        this.output = Objects.requireNonNull(stream);
    }

    public EncodingWriter(java.io.File file) throws FileNotFoundException {
        this(new FileOutputStream(file));
    }

    public EncodingWriter(String fileName) throws FileNotFoundException {
        this(new java.io.File(fileName));
    }

    /**
     * BINARY writes toBytes() unchanged, BASE64 writes the standard Base64 form of those bytes (3
     * bytes become 4 ASCII characters), and STRING writes toString() as UTF-8.
     */
    public void write(Payload payload, Encoding encoding) throws IOException {
        switch (encoding) {
            case BINARY:
                output.write(payload.toBytes());
                break;
            case BASE64:
                output.write(Base64.getEncoder().encode(payload.toBytes()));
                break;
            case STRING:
                output.write(payload.toString().getBytes(StandardCharsets.UTF_8));
                break;
            default:
                // Any constant without a case above ends here; the message joins the enum class
                // name, the constant and two parts from messages.
                throw new IllegalArgumentException(Encoding.class.getName() + messages[1] + encoding + messages[0]);
        }
        // Closing after every write means one writer serves one payload; the flag keeps a later
        // explicit close from closing the stream twice.
        close();
    }

    public void write(Payload payload) throws IOException {
        // write in binary
        this.write(payload, Encoding.BINARY);
    }

    @Override
    public void close() throws IOException {
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        output.close();
    }

	private static final String[] messages;
	
	static {
		// Strings are stored XOR-encoded in segments; each following segment's length precedes it.
		String[] decoded = new String[2];
		int count = 0;
		String s = "";
		int length = s.length();
		int segmentLength = 17;
		int segmentIdx = -1;
		while (true) {
			segmentIdx++;
			// The index starts at -1 and is incremented before each slice, so the first slice
			// starts at 0 and each later slice skips the length character before it.
			char[] historyBuffer = s.substring(segmentIdx, segmentIdx + segmentLength).toCharArray();
			for (int j = 0; j < historyBuffer.length; j++) {
				int decodeKey;
				switch (j % 7) {
				case 0:
					decodeKey = 114;
					break;
				case 1:
					decodeKey = 61;
					break;
				case 2:
					decodeKey = 52;
					break;
				case 3:
					decodeKey = 105;
					break;
				case 4:
					decodeKey = 36;
					break;
				case 5:
					decodeKey = 73;
					break;
				default:
					decodeKey = 26;
					break;
				}
				historyBuffer[j] = (char) (historyBuffer[j] ^ decodeKey);
			}
			decoded[count++] = new String(historyBuffer).intern();
			if ((segmentIdx += segmentLength) >= length) {
				break;
			}
			segmentLength = s.charAt(segmentIdx);
		}
		messages = decoded;
	}
}
