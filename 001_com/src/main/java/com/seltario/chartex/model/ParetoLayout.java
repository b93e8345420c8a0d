/*
 * Builds the cumulative-share line drawn over a histogram. The constructor walks the owner's bins
 * in order, adds each bin's value to a running sum, and stores that sum divided by the owner's
 * total, giving one share per bin. It reuses the owner's SeriesData through the superclass.
 * writeExtra outputs the owner's index and then the shares as a JSON array.
 */
package com.seltario.chartex.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.docx4j.model.chart.ChartExModel;

/**
 * The Pareto line over a histogram: a cumulative share per bin.
 *
 * <p>Each value is the running total through that bin divided by the histogram's
 * total, or 0 when that total is 0.
 */
public final class ParetoLayout extends SeriesLayout {

    /**
     * Must not be null: the constructor reads its data and bins before storing it.
     */
    private final HistogramLayout owner;

    /**
     * Holds one entry per histogram bin, in the bins' order, filled once in the constructor.
     */
    private final List<Double> cumulative = new ArrayList<Double>();

    private static final String[] STRINGS;

    // Decodes the XOR-masked string table.
    static {
        String[] decoded = new String[2];
        int count = 0;
        String source = "";
        int sourceLength = source.length();
        int chunkLength = 5;
        int pos = -1;
        while (true) {
            pos++;
            char[] chars = source.substring(pos, pos + chunkLength).toCharArray();
            int k = 0;
            do {
                int key;
                switch (k % 7) {
                    case 0:
                        key = 8;
                        break;
                    case 1:
                        key = 22;
                        break;
                    case 2:
                        key = 94;
                        break;
                    case 3:
                        key = 108;
                        break;
                    case 4:
                        key = 23;
                        break;
                    case 5:
                        key = 36;
                        break;
                    default:
                        key = 23;
                        break;
                }
                chars[k] = (char) (chars[k] ^ key);
                k++;
            } while (k < chars.length);
            decoded[count++] = new String(chars).intern();
            pos += chunkLength;
            if (pos >= sourceLength) {
                break;
            }
            chunkLength = source.charAt(pos);
        }
        STRINGS = decoded;
    }

    ParetoLayout(int index, ChartExModel.Series series, HistogramLayout owner) {
        super(index, series, owner.getData());
        this.owner = owner;
        // Example: bins 2, 3, 5 with total 10 give 0.2, 0.5, 1.0; when the total is 0 every share
        // is 0, which avoids dividing by zero.
        double total = owner.getTotal();
        double running = 0;
        for (HistogramLayout.Bin bin : owner.getBins()) {
            running += bin.getValue();
            cumulative.add(total == 0 ? 0 : running / total);
        }
    }

    @Override
    public boolean isComputed() {
        return true;
    }

    public HistogramLayout getOwner() {
        return owner;
    }

    public List<Double> getCumulative() {
        return Collections.unmodifiableList(cumulative);
    }

    @Override
    void writeExtra(JsonWriter json) {
        // The owner's index comes before the shares so a reader can link this line to its
        // histogram series.
        json.writeNumber(STRINGS[0], owner.getIndex());
        json.startArray(STRINGS[1]);
        for (Double value : cumulative) {
            // A null name writes each share as a bare array element.
            json.writeNumber(null, value);
        }
        json.endArray();
    }
}
