/*
 * Builds the bars of a funnel series from its SeriesData. The constructor first finds the largest
 * number in the data. It then keeps each point whose value is present and positive, storing the
 * point index, category text, value, and width (value divided by that largest number). The bars
 * are fixed once built, getBars exposes them read-only, and writeExtra adds them as a JSON array
 * after the common fields that SeriesLayout.writeLayout writes.
 */
package com.seltario.chartex.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.docx4j.model.chart.ChartExModel;

/**
 * The layout of a funnel chart series: each positive bar's value plus its
 * width as a fraction of the largest value.
 */
public final class FunnelLayout extends SeriesLayout {

    /** One bar of the funnel; the width is relative to the largest value. */
    public static final class Bar {
        /**
         * Index of the data point in the series, not the position in the bar list, so skipped
         * points leave gaps between consecutive bars' indices.
         */
        private final int point;
        private final String category;
        private final double value;
        private final double width;

        /**
         * Package-private, so bars are only created by layouts in this package.
         */
        Bar(int point, String category, double value, double width) {
            this.point = point;
            this.category = category;
            this.value = value;
            this.width = width;
        }

        public int getPoint() {
            return point;
        }

        public String getCategory() {
            return category;
        }

        public double getValue() {
            return value;
        }

        public double getWidth() {
            return width;
        }
    }

    private final List<Bar> bars = new ArrayList<Bar>();

    private static final String[] STRINGS;

    // Decodes the XOR-masked string table.
    static {
        String[] decoded = new String[5];
        int count = 0;
        String source = "";
        int sourceLength = source.length();
        int chunkLength = 5;
        int pos = -1;
        boolean secondSource = false;
        while (true) {
            pos++;
            char[] chars = source.substring(pos, pos + chunkLength).toCharArray();
            int k = 0;
            do {
                int key;
                switch (k % 7) {
                    case 0:
                        key = 77;
                        break;
                    case 1:
                        key = 44;
                        break;
                    case 2:
                        key = 36;
                        break;
                    case 3:
                        key = 23;
                        break;
                    case 4:
                        key = 64;
                        break;
                    case 5:
                        key = 39;
                        break;
                    default:
                        key = 97;
                        break;
                }
                chars[k] = (char) (chars[k] ^ key);
                k++;
            } while (k < chars.length);
            decoded[count++] = new String(chars).intern();
            pos += chunkLength;
            if (pos < sourceLength) {
                chunkLength = source.charAt(pos);
            } else if (!secondSource) {
                secondSource = true;
                source = "";
                sourceLength = source.length();
                chunkLength = 8;
                pos = -1;
            } else {
                break;
            }
        }
        STRINGS = decoded;
    }

    FunnelLayout(int index, ChartExModel.Series series, SeriesData data) {
        super(index, series, data);
        // Starting at 0 means data with no positive numbers leaves max at 0; no bar is then built,
        // because only positive values pass the filter below.
        double max = 0;
        for (double v : data.getNumbers()) {
            max = Math.max(max, v);
        }
        // Example: values 40, null, 10, -5 give max 40 and two bars, point 0 with width 1.0 and
        // point 2 with width 0.25; the missing and negative points are skipped.
        for (int i = 0; i < data.getPointCount(); i++) {
            Double v = data.getValue(i);
            if (v == null || v <= 0) {
                continue;
            }
            bars.add(new Bar(i, data.getCategoryText(i), v, v / max));
        }
    }

    /**
     * True because each width is derived from the data rather than read from it.
     */
    @Override
    public boolean isComputed() {
        return true;
    }

    /**
     * Callers get a read-only view; the bars themselves cannot be altered after construction.
     */
    public List<Bar> getBars() {
        return Collections.unmodifiableList(bars);
    }

    @Override
    void writeExtra(JsonWriter json) {
        // Each bar becomes one unnamed object inside the array, with its point, category, value
        // and width written under keys from the decoded table.
        json.startArray(STRINGS[2]);
        for (Bar bar : bars) {
            json.startObject(null);
            json.writeNumber(STRINGS[4], bar.point);
            json.writeString(STRINGS[3], bar.category);
            json.writeNumber(STRINGS[1], bar.value);
            json.writeNumber(STRINGS[0], bar.width);
            json.endObject();
        }
        json.endArray();
    }
}
