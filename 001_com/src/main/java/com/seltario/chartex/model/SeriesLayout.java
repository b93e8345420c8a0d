package com.seltario.chartex.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.docx4j.model.chart.ChartExModel;
import org.xlsx4j.org.apache.poi.ss.usermodel.DataFormatter;

/**
 * One chart series together with the data it is drawn from.
 *
 * <p>A series is a {@link ChartExModel.Series} (what the chart is made of) plus a {@link
 * SeriesData} (where the numbers and labels come from).
 */
public class SeriesLayout {

    final int index;
    final ChartExModel.Series series;
    final SeriesData data;

    /** Entries recorded through {@link #addUnmeasured(String)}, without duplicates. */
    private final List<String> unmeasured = new ArrayList<String>();

    public static boolean alternate;

    private static final String[] STRINGS;

    // Decodes the XOR-masked string table.
    static {
        String[] decoded = new String[17];
        int count = 0;
        String source = "";
        int sourceLength = source.length();
        int chunkLength = 9;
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
                        key = 112;
                        break;
                    case 1:
                        key = 58;
                        break;
                    case 2:
                        key = 54;
                        break;
                    case 3:
                        key = 82;
                        break;
                    case 4:
                        key = 74;
                        break;
                    case 5:
                        key = 71;
                        break;
                    default:
                        key = 54;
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
                chunkLength = 10;
                pos = -1;
            } else {
                break;
            }
        }
        STRINGS = decoded;
    }

    SeriesLayout(int index, ChartExModel.Series series, SeriesData data) {
        this.index = index;
        this.series = series;
        this.data = data;
    }

    public int getIndex() {
        return index;
    }

    public ChartExModel.Series getSeries() {
        return series;
    }

    public SeriesData getData() {
        return data;
    }

    /**
     * @return the layout id of the underlying series
     */
    public String getLayoutId() {
        return series.getLayout();
    }

    /**
     * @return true when this layout holds values computed from the series data
     */
    public boolean isComputed() {
        return false;
    }

    public List<String> getUnmeasured() {
        return Collections.unmodifiableList(unmeasured);
    }

    void addUnmeasured(final String relation) {
        if (!unmeasured.contains(relation)) {
            unmeasured.add(relation);
        }
    }

    /**
     * Writes this layout as a JSON object.
     *
     * @param json target
     */
    final void writeLayout(JsonWriter json) {
        json.startObject(null);
        json.writeNumber(STRINGS[11], index);
        json.writeString(STRINGS[9], getLayoutId());
        json.writeString(STRINGS[3], data.getName());
        json.writeBoolean(STRINGS[1], series.isHidden());
        json.writeBoolean(STRINGS[7], isComputed());

        json.startObject(STRINGS[2]);
        json.writeNumber(STRINGS[8], data.getPointCount());
        json.writeNumber(STRINGS[10], data.getCategoryLevels());
        json.writeString(STRINGS[6], data.getCategorySource().name());
        json.writeString(STRINGS[12], data.getValueSource().name());
        json.writeNumber(STRINGS[0], data.getValueType());
        json.writeString(STRINGS[15], data.getFormatCode());
        json.writeBoolean(STRINGS[4], data.isChecked());
        json.startArray(STRINGS[5]);
        for (SeriesData.Difference diff : data.getDifferences()) {
            json.writeString(null, diff.toString());
        }
        json.endArray();
        json.endObject();

        writeExtra(json);

        json.startArray(STRINGS[16]);
        for (String relation : unmeasured) {
            json.writeString(null, relation);
        }
        json.endArray();
        json.endObject();
    }

    /**
     * Writes the layout-specific fields; none by default.
     *
     * @param json
     *            target
     */
    void writeExtra(final JsonWriter json) {
        // none
    }

    /**
     * Formats a cached number with the given number format, using a default
     * format when none is given.
     */
    static String formatValue(double value, String rawFormat) {
        String template = rawFormat == null || rawFormat.isEmpty()
                ? STRINGS[13]
                : rawFormat;
        try {
            final DataFormatter formatter = new DataFormatter(Locale.US);
            int formatIndex = STRINGS[14].equalsIgnoreCase(template) ? 0 : -1;
            return formatter.formatRawCellContents(value, formatIndex, template);
        } catch (RuntimeException invalid) {
            // a formatting failure must not abort the chart; degrade to a plain
            // rendering of the value
            return JsonWriter.formatNumber(value);
        }
    }
}
