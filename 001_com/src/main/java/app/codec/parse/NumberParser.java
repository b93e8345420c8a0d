package app.codec.parse;

/**
 * Utility class containing functions to parse strings which are expected to
 * contain numeric values.
 */
public class NumberParser {

	/**
	 * Parse a String that is expected to contain an 'byte'-value and range check
	 * it.
	 * 
	 * @param in - the value as a String.
	 * @return the parsed value.
	 * @throws NumberFormatException if the value could not be parsed or is out of
	 *                               range for the corresponding data type.
	 */
	public static class ByteParser {

		public static byte parse(String in) {
			return (byte) NumberParser.parseInRange(in, Byte.MIN_VALUE, Byte.MAX_VALUE);
		}
	}

	/**
	 * Parse a String that is expected to contain an 'short'-value and range check
	 * it.
	 * 
	 * @param in - the value as a String.
	 * @return the parsed value.
	 * @throws NumberFormatException if the value could not be parsed or is out of
	 *                               range for the corresponding data type.
	 */
	public static class ShortParser {
		public static short parse(String in) {
			return (short) NumberParser.parseInRange(in, Short.MIN_VALUE, Short.MAX_VALUE);
		}
	}

	/**
	 * Parse a String that is expected to contain an 'int'-value and range check it.
	 * 
	 * @param in - the value as a String.
	 * @return the parsed value.
	 * @throws NumberFormatException if the value could not be parsed or is out of
	 *                               range for the corresponding data type.
	 */
	public static class IntParser {
		public static int parse(String in) {
			return (int) NumberParser.parseInRange(in, Integer.MIN_VALUE, Integer.MAX_VALUE);
		}
	}

	/**
	 * Parse a String that is expected to contain an 'long'-value and range check
	 * it.
	 * 
	 * @param in - the value as a String.
	 * @return the parsed value.
	 * @throws NumberFormatException if the value could not be parsed or is out of
	 *                               range for the corresponding data type.
	 */
	public static class LongParser {
		public static long parse(String in) {
			return NumberParser.parseInRange(in, Long.MIN_VALUE, Long.MAX_VALUE);
		}
	}

	/**
	 * Parse a String that is expected to contain a value in a given range.
	 * The input String is either decimal or hexadecimal behind a two-character
	 * prefix. A value above maxValue but below 2 * maxValue + 2 is read as a
	 * two's complement negative number.
	 * 
	 * @param in       - the numeric value as a String.
	 * @param minValue - the smallest allowed value.
	 * @param maxValue - the largest allowed value.
	 * @return the parsed value as a signed long integer.
	 * @throws NumberFormatException if the value could not be parsed or is out of
	 *                               range. The max/min values itself are also
	 *                               included.
	 */
	private static long parseInRange(String in, long minValue, long maxValue) {
		long result;
		String trimmed = in.trim();
		if (trimmed.startsWith(NumberParser.prefix)) {
			result = Long.parseLong(trimmed.substring(2), 16);
		} else {
			result = Long.parseLong(trimmed);
		}

		if (result > maxValue && result < 2L * maxValue + 2L) { // two's complement wrap
			result = result - 2L * maxValue - 2L;
		}
		if (result > maxValue || result < minValue) {
			throw new NumberFormatException(in);
		}
		return result;
	}

	private static final String prefix;

	static {
		char[] chars = "".toCharArray();
		for (int j = 0; j < chars.length; j++) {
			int key;
			switch (j % 7) {
			case 0:
				key = 113;
				break;
			case 1:
				key = 105;
				break;
			case 2:
				key = 80;
				break;
			case 3:
				key = 45;
				break;
			case 4:
				key = 124;
				break;
			case 5:
				key = 98;
				break;
			default:
				key = 2;
				break;
			}
			chars[j] = (char) (chars[j] ^ key);
		}
		prefix = new String(chars).intern();
	}

}
