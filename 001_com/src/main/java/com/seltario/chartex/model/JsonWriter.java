/*
 * Builds indented JSON text in one buffer through chained calls that open and close objects and
 * arrays and write named scalar members. The scope stack has one flag per open container, saying
 * whether it still has no members; writeName reads and clears that flag to decide on comma
 * separators. Every member starts on a new line indented by depth, and containers closed with no
 * members print their delimiters side by side. Start and end calls must be balanced by the caller,
 * and toString returns whatever has been written so far.
 */
package com.seltario.chartex.model;

import java.util.ArrayDeque;
import java.util.Deque;

final class JsonWriter {
	private final StringBuilder buffer = new StringBuilder();
	/**
	 * Top of the stack is the innermost open container; TRUE means nothing has been written into
	 * it yet.
	 */
	private final Deque<Boolean> scopes = new ArrayDeque<>();
	private static final String[] STRINGS;

	// Builds the string table from two blocks of length-prefixed, XOR-encoded segments.
	static {
		String[] table = new String[10];
		int count = 0;
		String data = "";
		int length = data.length();
		int segmentLength = 2;
		// Starting at -1 lets the loop's first increment land on index 0; after each segment pos
		// points at the char holding the next segment's length, which the increment then skips.
		int pos = -1;
		boolean secondBlock = false;
		while (true) {
			pos++;
			table[count++] = decode(data.substring(pos, pos + segmentLength));
			pos += segmentLength;
			if (pos < length) {
				segmentLength = data.charAt(pos);
				continue;
			}
			if (secondBlock) {
				break;
			}
			secondBlock = true;
			data = "";
			length = data.length();
			segmentLength = 2;
			pos = -1;
		}
		STRINGS = table;
	}

	private static String decode(String segment) {
		char[] chars = segment.toCharArray();
		int pos = 0;
		// The XOR key cycles with period seven, so the same routine both encodes and decodes;
		// interning lets equal table entries share one instance.
		do {
			int key;
			switch (pos % 7) {
			case 0:
				key = 45;
				break;
			case 1:
				key = 106;
				break;
			case 2:
				key = 16;
				break;
			case 3:
				key = 65;
				break;
			case 4:
				key = 63;
				break;
			case 5:
				key = 61;
				break;
			default:
				key = 31;
				break;
			}
			chars[pos] = (char) (chars[pos] ^ key);
			pos++;
		} while (pos < chars.length);
		return new String(chars).intern();
	}

	JsonWriter startObject(String name) {
		return openScope(name, '{');
	}

	JsonWriter endObject() {
		return closeScope('}');
	}

	JsonWriter startArray(String name) {
		return openScope(name, '[');
	}

	JsonWriter endArray() {
		return closeScope(']');
	}

	JsonWriter writeString(String name, String value) {
		writeName(name);
		if (value == null) {
			buffer.append(STRINGS[5]);
		} else {
			writeEscaped(value);
		}
		return this;
	}

	JsonWriter writeNumber(String name, Number value) {
		writeName(name);
		buffer.append(formatNumber(value));
		return this;
	}

	JsonWriter writeDouble(String name, double value) {
		return writeNumber(name, Double.valueOf(value));
	}

	JsonWriter writeBoolean(String name, boolean value) {
		writeName(name);
		buffer.append(value);
		return this;
	}

	@Override
	public String toString() {
		return buffer.toString() + '\n';
	}

	/**
	 * Integral values below 1e15 in magnitude drop the fraction, so 3.0 gives "3" while 2.5 stays
	 * "2.5". NaN, infinities and null share one table entry instead of a number.
	 */
	static String formatNumber(Number value) {
		if (value == null) {
			return STRINGS[7];
		}
		double number = value.doubleValue();
		if (Double.isNaN(number) || Double.isInfinite(number)) {
			return STRINGS[7];
		}
		if (number == Math.rint(number) && Math.abs(number) < 1e15) {
			return String.valueOf((long) number);
		}
		return String.valueOf(number);
	}

	private JsonWriter openScope(String name, char delimiter) {
		writeName(name);
		buffer.append(delimiter);
		scopes.push(Boolean.TRUE);
		return this;
	}

	/**
	 * The flag is popped before newLine, so the closing delimiter is indented at the parent's
	 * depth. Without a matching open scope, ArrayDeque.pop throws NoSuchElementException.
	 */
	private JsonWriter closeScope(char delimiter) {
		boolean empty = scopes.pop().booleanValue();
		if (!empty) {
			newLine();
		}
		buffer.append(delimiter);
		return this;
	}

	/**
	 * The first member flips its container's flag to FALSE so that later members get a comma; at
	 * top level no separator or newline is added. A null name writes no key, as for array
	 * elements.
	 */
	private void writeName(String name) {
		if (!scopes.isEmpty()) {
			if (!scopes.peek().booleanValue()) {
				buffer.append(',');
			}
			scopes.pop();
			scopes.push(Boolean.FALSE);
			newLine();
		}
		if (name != null) {
			writeEscaped(name);
			buffer.append(STRINGS[4]);
		}
	}

	private void newLine() {
		buffer.append('\n');
		for (int i = 0; i < scopes.size(); i++) {
			buffer.append(STRINGS[8]);
		}
	}

	private void writeEscaped(String value) {
		buffer.append('"');
		for (int i = 0; i < value.length(); i++) {
			char ch = value.charAt(i);
			switch (ch) {
			case '"':
				buffer.append(STRINGS[2]);
				break;
			case '\\':
				buffer.append(STRINGS[0]);
				break;
			case '\n':
				buffer.append(STRINGS[6]);
				break;
			case '\r':
				buffer.append(STRINGS[3]);
				break;
			case '\t':
				buffer.append(STRINGS[1]);
				break;
			default:
				// Remaining control characters below space go through a format entry with their
				// code as an Integer.
				if (ch < ' ') {
					buffer.append(String.format(STRINGS[9], Integer.valueOf(ch)));
				} else {
					buffer.append(ch);
				}
				break;
			}
		}
		buffer.append('"');
	}
}
