/*
 * Stand-in for the text wrapping of docx4j's chart output, which no served docx4j has.
 * Written from the calls of this project's chartex renderer.
 */
package org.docx4j.chart.render.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Breaks text into lines no wider than a given width, at spaces.
 */
public final class TextWrap {

	private TextWrap() {
	}

	/** A piece of text in one style. */
	public static final class Seg {
		private final String text;
		private final TextStyle style;

		public Seg(String text, TextStyle style) {
			this.text = text;
			this.style = style;
		}

		public String getText() {
			return text;
		}

		public TextStyle getStyle() {
			return style;
		}
	}

	/** One line of wrapped text. */
	public static final class Line {
		private final List<Seg> segs = new ArrayList<>();
		private double width;
		private double lineHeight;
		private double ascent;

		Line(TextStyle style) {
			lineHeight = style.getLineHeight();
			ascent = style.getAscent();
		}

		void append(String text, TextStyle style) {
			int last = segs.size() - 1;
			if (last >= 0 && segs.get(last).style == style) {
				segs.set(last, new Seg(segs.get(last).text + text, style));
			} else {
				segs.add(new Seg(text, style));
			}
			width += style.width(text);
			lineHeight = Math.max(lineHeight, style.getLineHeight());
			ascent = Math.max(ascent, style.getAscent());
		}

		public List<Seg> getSegs() {
			return Collections.unmodifiableList(segs);
		}

		public double getWidth() {
			return width;
		}

		public double getLineHeight() {
			return lineHeight;
		}

		public double getAscent() {
			return ascent;
		}
	}

	/**
	 * Wraps paragraphs of styled pieces at spaces; each paragraph starts a new
	 * line, and a word wider than the width stands on a line of its own.
	 */
	public static List<Line> wrap(List<List<Seg>> paragraphs, double maxWidth) {
		List<Line> lines = new ArrayList<>();
		for (List<Seg> paragraph : paragraphs) {
			if (paragraph.isEmpty()) {
				continue;
			}
			Line line = new Line(paragraph.get(0).style);
			for (Seg seg : paragraph) {
				for (String word : words(seg.text)) {
					boolean blank = word.isBlank();
					if (!line.segs.isEmpty() && !blank && line.width + seg.style.width(word) > maxWidth) {
						trimEnd(line);
						lines.add(line);
						line = new Line(seg.style);
					}
					if (!(blank && line.segs.isEmpty() && !lines.isEmpty())) {
						line.append(word, seg.style);
					}
				}
			}
			trimEnd(line);
			lines.add(line);
		}
		return lines;
	}

	/**
	 * Wraps plain text at spaces and line breaks, breaking a word that is wider
	 * than the width between its characters.
	 */
	public static List<String> wrapBroken(String text, TextStyle style, double maxWidth) {
		List<String> lines = new ArrayList<>();
		for (String paragraph : text.split("\n", -1)) {
			StringBuilder line = new StringBuilder();
			for (String word : words(paragraph)) {
				if (line.length() > 0 && !word.isBlank() && style.width(line + word) > maxWidth) {
					lines.add(line.toString().stripTrailing());
					line.setLength(0);
				}
				if (line.length() == 0 && word.isBlank()) {
					continue;
				}
				for (char c : word.toCharArray()) {
					if (line.length() > 0 && style.width(line.toString() + c) > maxWidth) {
						lines.add(line.toString());
						line.setLength(0);
					}
					line.append(c);
				}
			}
			lines.add(line.toString().stripTrailing());
		}
		return lines;
	}

	/** Splits text into words and the runs of spaces between them. */
	private static List<String> words(String text) {
		List<String> words = new ArrayList<>();
		int start = 0;
		for (int i = 1; i <= text.length(); i++) {
			if (i == text.length() || (text.charAt(i) == ' ') != (text.charAt(i - 1) == ' ')) {
				words.add(text.substring(start, i));
				start = i;
			}
		}
		return words;
	}

	private static void trimEnd(Line line) {
		int last = line.segs.size() - 1;
		if (last >= 0) {
			Seg seg = line.segs.get(last);
			String trimmed = seg.text.stripTrailing();
			line.width -= seg.style.width(seg.text) - seg.style.width(trimmed);
			line.segs.set(last, new Seg(trimmed, seg.style));
		}
	}
}
