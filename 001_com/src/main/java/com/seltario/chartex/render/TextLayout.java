/*
 * Measures and lays out chart text and legend entries. Every measurement scales the style's width,
 * line height or ascent by FONT_SCALE. wrapText splits text at newlines, wraps it with TextWrap
 * against a reduced width and returns a WrappedText, whose textDrawings emits one Drawing.Text per
 * segment with each line centered on a given x. BarLegend sizes its entries as a row or a column,
 * and setPosition must run before its rows and bounds are filled. swatchBounds, iconBounds and
 * labelText then place the parts of one entry from a row array holding x, y, width and height.
 */
package com.seltario.chartex.render;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import org.docx4j.chart.render.api.Drawing;
import org.docx4j.chart.render.api.TextStyle;
import org.docx4j.chart.render.api.TextWrap;

final class TextLayout {

    /** Scale applied to measured text widths, heights and ascents. */
    private static final double FONT_SCALE = 1.01;

    /** Fraction of the available width that wrapped text may fill. */
    private static final double WRAP_FRACTION = 0.9;

    /** Edge length of the swatch drawn in a legend entry. */
    static final double LEGEND_MARKER_SIZE = 7.2;

    /** Horizontal space around a legend swatch; the swatch is inset by half of it. */
    static final double LEGEND_MARKER_GAP = 7.2;

    /**
     * Each legend entry reserves a square of this edge for its icon before the label, and no entry
     * row is shorter than this.
     */
    static final double LEGEND_ENTRY_HEIGHT = 2 * LEGEND_MARKER_SIZE;

    /**
     * Decoded once at class load: entries 0 and 1 are the align values that alignOffset tests, and
     * entry 2 is passed as the last argument of TextStyle.text for legend labels.
     */
    private static final String[] STRINGS;

    static {
        String[] decoded = new String[3];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        int chunkLength = 3;
        int pos = -1;
        while (true) {
            // pos starts at -1 so the first increment lands on 0; on later rounds the increment
            // steps past the length character read below.
            pos++;
            decoded[count++] = decode(packed.substring(pos, pos + chunkLength));
            if ((pos += chunkLength) < packedLength) {
                // The character after each chunk gives, as its char code, the length of the next
                // chunk; the first chunk is three long and the array holds three results.
                chunkLength = packed.charAt(pos);
                continue;
            }
            break;
        }
        STRINGS = decoded;
    }

    /** Restores one XOR-encoded string chunk. */
    private static String decode(String chunk) {
        char[] chars = chunk.toCharArray();
        int i = 0;
        do {
            int key;
            // Each character is XORed with a key that cycles through seven values by index modulo
            // 7; applying the same cycle again restores the input.
            switch (i % 7) {
                case 0:
                    key = 62;
                    break;
                case 1:
                    key = 105;
                    break;
                case 2:
                    key = 115;
                    break;
                case 3:
                    key = 42;
                    break;
                case 4:
                    key = 33;
                    break;
                case 5:
                    key = 121;
                    break;
                default:
                    key = 81;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        // The result is interned, so equal decoded strings share one instance.
        return new String(chars).intern();
    }

    /**
     * A style width of 100 gives 101 after scaling.
     */
    static double measure(TextStyle style, String text) {
        return FONT_SCALE * style.width(text);
    }

    static double lineHeight(TextStyle style) {
        return FONT_SCALE * style.getLineHeight();
    }

    static double ascent(TextStyle style) {
        return FONT_SCALE * style.getAscent();
    }

    /**
     * Wrap a multi-line text block and report its bounding size, measured with
     * the scale factor above.
     */
    static WrappedText wrapText(double availableWidth, String text, TextStyle style) {
        // Null or empty text yields no lines and zero width but still one line of height, so the
        // block keeps its vertical space.
        if (text == null || text.isEmpty()) {
            return new WrappedText(new ArrayList<TextWrap.Line>(), 0.0, lineHeight(style));
        }
        List<List<TextWrap.Seg>> paragraphs = new ArrayList<List<TextWrap.Seg>>();
        // The limit of -1 keeps trailing empty strings, so "a\n" gives two paragraphs, the second
        // blank, and blank lines survive wrapping.
        for (String paragraph : text.split("\n", -1)) {
            List<TextWrap.Seg> segs = new ArrayList<TextWrap.Seg>();
            segs.add(new TextWrap.Seg(paragraph, style));
            paragraphs.add(segs);
        }
        // TextWrap measures unscaled text, so the limit is divided by FONT_SCALE; with 200
        // available it wraps at about 178.2 unscaled, which scales back to 180, i.e. 90% of the
        // width.
        List<TextWrap.Line> raw = TextWrap.wrap(paragraphs, WRAP_FRACTION * availableWidth / FONT_SCALE);
        double width = 0.0;
        double height = 0.0;
        // Block width is the widest scaled line and block height is the sum of the scaled line
        // heights.
        for (TextWrap.Line line : raw) {
            width = Math.max(width, FONT_SCALE * line.getWidth());
            height += FONT_SCALE * line.getLineHeight();
        }
        return new WrappedText(raw, width, height);
    }

    /**
     * Returns origin for STRINGS[0] and canvasWidth minus width for STRINGS[1]; any other value,
     * null included, centers the block between origin and canvasWidth, e.g. origin 10, canvas 110,
     * width 40 gives 40.
     */
    static double alignOffset(double origin, double canvasWidth, double width, String align) {
        if (STRINGS[0].equals(align)) {
            return origin;
        }
        if (STRINGS[1].equals(align)) {
            return canvasWidth - width;
        }
        return (origin + canvasWidth - width) / 2.0;
    }

    /** A measured, wrapped text block that can be positioned on the canvas. */
    static final class WrappedText {

        /**
         * Lines keep TextWrap's unscaled measures, while width and height are already scaled.
         */
        final List<TextWrap.Line> lines;
        final double width;
        final double height;

        private static final String ANCHOR;

        static {
            // ANCHOR is decoded with its own seven-value XOR cycle and passed to TextStyle.text
            // for every wrapped segment.
            char[] chars = "".toCharArray();
            int i = 0;
            do {
                int key;
                switch (i % 7) {
                    case 0:
                        key = 101;
                        break;
                    case 1:
                        key = 122;
                        break;
                    case 2:
                        key = 48;
                        break;
                    case 3:
                        key = 37;
                        break;
                    case 4:
                        key = 80;
                        break;
                    case 5:
                        key = 85;
                        break;
                    default:
                        key = 59;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
                i++;
            } while (i < chars.length);
            ANCHOR = new String(chars).intern();
        }

        WrappedText(List<TextWrap.Line> lines, double width, double height) {
            this.lines = lines;
            this.width = width;
            this.height = height;
        }

        /**
         * The box is centered horizontally on centerX with its top edge at top.
         */
        Rectangle2D bounds(double centerX, double top) {
            return new Rectangle2D.Double(centerX - width / 2.0, top, width, height);
        }

        List<Drawing.Text> textDrawings(double centerX, double top) {
            List<Drawing.Text> texts = new ArrayList<Drawing.Text>();
            double cursorY = top;
            for (TextWrap.Line line : lines) {
                // Each line is centered on centerX using the width TextWrap reported for it.
                double cursorX = centerX - line.getWidth() / 2.0;
                for (TextWrap.Seg seg : line.getSegs()) {
                    double w = seg.getStyle().width(seg.getText());
                    // The baseline sits a scaled ascent below the line's top; each segment is
                    // measured unscaled and the cursor advances by that width.
                    texts.add(seg.getStyle().text(seg.getText(), cursorX, cursorY + FONT_SCALE * line.getAscent(), w, 0.0, ANCHOR));
                    cursorX += w;
                }
                // Each line steps down by its scaled height, so the total drop matches height.
                cursorY += FONT_SCALE * line.getLineHeight();
            }
            return texts;
        }
    }

    /**
     * A legend of entries, laid out in a row or, when stacked, in a column.
     */
    static final class BarLegend {

        /**
         * Each entry width is the icon square plus that entry's label width.
         */
        final List<Double> widths;
        final double itemHeight;
        final boolean stacked;

        final double totalWidth;

        final double totalHeight;

        final List<double[]> rows = new ArrayList<>();

        Rectangle2D bounds;

        /**
         * Labels of 20 and 30 give entries of 34.4 and 44.4; in a row that totals 78.8 plus one
         * 3.6 gap plus 5.4 padding each side, 93.2. Stacked, width is the widest entry plus 10.8,
         * and height is n items plus n-1 gaps plus 10.8; an empty list gives zero gaps.
         */
        BarLegend(List<Double> labelWidths, double textHeight, boolean stacked) {
            this.itemHeight = Math.max(LEGEND_ENTRY_HEIGHT, textHeight);
            this.stacked = stacked;
            this.widths = new ArrayList<Double>();
            double laidWidth = 0.0;
            double maxWidth = 0.0;
            for (double w : labelWidths) {
                widths.add(LEGEND_ENTRY_HEIGHT + w);
                laidWidth += LEGEND_ENTRY_HEIGHT + w;
                maxWidth = Math.max(maxWidth, LEGEND_ENTRY_HEIGHT + w);
            }
            int gaps = Math.max(0, labelWidths.size() - 1);
            if (!stacked) {
                this.totalWidth = laidWidth + gaps * 3.60 + 2 * 5.4;
            } else {
                this.totalWidth = maxWidth + 2 * 5.4;
            }
            this.totalHeight = stacked ? labelWidths.size() * itemHeight + gaps * 3.60 + 2 * 5.4 : itemHeight + 2 * 5.4;
        }

        /**
         * Rows are cleared first, so repeated calls replace rather than append; each row is x, y,
         * entry width and item height, starting inside the 5.4 padding and advancing down when
         * stacked, right otherwise.
         */
        void setPosition(double left, double top) {
            this.bounds = new Rectangle2D.Double(left, top, totalWidth, totalHeight);
            rows.clear();
            double cursorX = left + 5.4;
            double cursorY = top + 5.4;
            for (double w : this.widths) {
                rows.add(new double[]{
                    cursorX, cursorY, w, itemHeight
                });
                if (stacked) {
                    cursorY += itemHeight + 3.60;
                } else {
                    cursorX += w + 3.60;
                }
            }
        }
    }

    /**
     * The 7.2 swatch is inset by half the gap from the entry's left edge and centered vertically;
     * a row 20 high puts it 6.4 below the row top.
     */
    static Rectangle2D swatchBounds(double[] row) {
        return new Rectangle2D.Double(row[0] + LEGEND_MARKER_GAP / 2, row[1] + (row[3] - LEGEND_MARKER_SIZE) / 2, LEGEND_MARKER_SIZE, LEGEND_MARKER_SIZE);
    }

    /**
     * The full icon square sits at the entry's left edge, centered vertically in the row.
     */
    static Rectangle2D iconBounds(double[] row) {
        return new Rectangle2D.Double(row[0], row[1] + (row[3] - LEGEND_ENTRY_HEIGHT) / 2, LEGEND_ENTRY_HEIGHT, LEGEND_ENTRY_HEIGHT);
    }

    /**
     * The label starts after the icon square; its baseline centers the scaled line box in the row
     * and then drops by the scaled ascent.
     */
    static Drawing.Text labelText(double[] row, String label, TextStyle style) {
        double textY = row[1] + (row[3] - lineHeight(style)) / 2 + ascent(style);
        return style.text(label, row[0] + LEGEND_ENTRY_HEIGHT, textY, style.width(label), 0.0, STRINGS[2]);
    }
}
