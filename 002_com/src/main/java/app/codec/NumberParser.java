/*
 * Parses decimal or prefixed hexadecimal text into byte, short, int or long values. Each nested
 * parser calls one shared range-checking routine with its type's bounds, then narrows the result.
 * The hex prefix is built at class initialization, before any parser can run.
 */
package app.codec;

public class NumberParser {

	public static class ByteParser {
		public static byte parse(String str) {
			return (byte) NumberParser.parseInRange(str, Byte.MIN_VALUE, Byte.MAX_VALUE);
		}
	}

	/**
	 * Trims, parses as a long, folds unsigned-style values into the signed range, then rejects
	 * anything outside [min, max] with a NumberFormatException carrying the untrimmed input.
	 */
	private static long parseInRange(String str, long min, long max) {

		String trimmed = str.trim();

		long value = 0;

		if (trimmed.startsWith(prefix)) {
			// Everything after the first two characters is read as base 16; a hex value too large
			// for a long makes parseLong throw.
			value = Long.parseLong(trimmed.substring(2), 16);
		} else {
			value = Long.parseLong(trimmed);
		}
		// Values above max but below 2 * max + 2 wrap into the negative range
		if (value > max && value < 2L * max + 2L) {
			// For byte, max is 127: 200 becomes 200 - 254 - 2 = -56 and 255 becomes -1, while 256
			// is left as is and rejected below.
			value = value - 2L * max - 2L;
		}

		if (value <= max && value >= min) {
			return value;
		} else {

			throw new NumberFormatException(str);
		}

	}

	public static class IntParser {
		public static int parse(String str) {
			return (int) NumberParser.parseInRange(str, Integer.MIN_VALUE, Integer.MAX_VALUE);
		}
	}

	public static class LongParser {
		public static long parse(String str) {
			return NumberParser.parseInRange(str, Long.MIN_VALUE, Long.MAX_VALUE);
		}
	}

	public static class ShortParser {
		public static short parse(String str) {
			return (short) NumberParser.parseInRange(str, Short.MIN_VALUE, Short.MAX_VALUE);
		}
	}

	private static final String prefix;
	public static int flag=0;

	static {
		char[] chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++) {
			// Each character is XORed with mask(i), and the mask cycles every seven positions.
			chars[i] ^= mask(i);
		}
		prefix = new String(chars).intern();
	}

	private static int mask(int i) {
		switch (i % 7) {
		case 0:
			return 86;
		case 1:
			return 95;
		case 2:
			return 113;
		case 3:
			return 20;
		case 4:
			return 60;
		case 5:
			return 120;
		default:
			return 122;
		}
	}
	
}
