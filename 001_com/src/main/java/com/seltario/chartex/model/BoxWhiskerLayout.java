/*
 * Computes box and whisker statistics for one chartex series and writes them out as JSON. The
 * constructor reads the quartile method from the series' layout properties and groups the present
 * values by their innermost category label, in first-seen order. It then sorts each group and
 * hands it to Box, which derives the quartiles (through quartile), the mean, the whiskers and the
 * outliers. writeExtra emits one object per box, in that same order.
 */
package com.seltario.chartex.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.docx4j.com.microsoft.schemas.office.drawing.x2014.chartex.CTSeries;
import org.docx4j.com.microsoft.schemas.office.drawing.x2014.chartex.CTSeriesLayoutProperties;
import org.docx4j.com.microsoft.schemas.office.drawing.x2014.chartex.STQuartileMethod;
import org.docx4j.model.chart.ChartExModel;

/**
 * The layout of a box and whisker series: for each category, the quartiles of
 * its values (exclusive of the median unless the series says inclusive), the
 * mean, the whiskers to the furthest values within 1.5 interquartile ranges of
 * the box, and the values beyond them as outliers.
 */
public final class BoxWhiskerLayout extends SeriesLayout {

    /** The statistics of one category's values. */
    public static final class Box {
        private final String category;
        private final int count;
        private final double q1;
        private final double median;
        private final double q3;
        private final double mean;
        private final double whiskerLow;
        private final double whiskerHigh;
        private final List<Double> outliers;

        /**
         * Expects sorted ascending with at least one value. The enclosing constructor guarantees
         * both, because a group is created only when a value is added to it.
         */
        Box(String category, List<Double> sorted, boolean exclusive) {
            this.category = category;
            this.count = sorted.size();
            this.q1 = quartile(sorted, 0.25, exclusive);
            this.median = quartile(sorted, 0.5, exclusive);
            this.q3 = quartile(sorted, 0.75, exclusive);
            double sum = 0;
            for (double v : sorted) {
                sum += v;
            }
            this.mean = sum / count;
            // Example, exclusive, with 1 to 7 and 100: q1 2.25, median 4.5, q3 6.75, reach 6.75,
            // fences -4.5 and 13.5. So 100 becomes an outlier and the whiskers end at 1 and 7.
            double reach = 1.5 * (q3 - q1);
            List<Double> beyond = new ArrayList<>();
            // Starting at q1 and q3 means a whisker ends at the box edge when every value on that
            // side is an outlier.
            double low = q1;
            double high = q3;
            for (double v : sorted) {
                // A value exactly on a fence counts as inside. Outliers keep ascending order
                // because the input is sorted.
                if (v < q1 - reach || v > q3 + reach) {
                    beyond.add(v);
                } else {
                    low = Math.min(low, v);
                    high = Math.max(high, v);
                }
            }
            this.whiskerLow = low;
            this.whiskerHigh = high;
            this.outliers = Collections.unmodifiableList(beyond);
        }

        public String getCategory() {
            return category;
        }

        public double getQ1() {
            return q1;
        }

        public double getMedian() {
            return median;
        }

        public double getQ3() {
            return q3;
        }

        public double getMean() {
            return mean;
        }

        public double getWhiskerLow() {
            return whiskerLow;
        }

        public double getWhiskerHigh() {
            return whiskerHigh;
        }

        public List<Double> getOutliers() {
            return outliers;
        }
    }

    private final List<Box> boxes = new ArrayList<>();

    BoxWhiskerLayout(int index, ChartExModel.Series series, SeriesData data) {
        super(index, series, data);
        CTSeriesLayoutProperties layoutPr = ((CTSeries) series.getSource()).getLayoutPr();
        // Exclusive is the default: only an explicit INCLUSIVE quartile method turns it off, so
        // missing layout properties or statistics mean exclusive.
        boolean exclusive = layoutPr == null || layoutPr.getStatistics() == null
                || layoutPr.getStatistics().getQuartileMethod() != STQuartileMethod.INCLUSIVE;
        // LinkedHashMap keeps categories in first-appearance order, which becomes the order of the
        // boxes and of the JSON.
        Map<String, List<Double>> byCategory = new LinkedHashMap<>();
        for (int i = 0; i < data.getPointCount(); i++) {
            Double v = data.getValue(i);
            if (v != null) {
                // Points without a category label pool into one box under the empty label, and
                // null values form no point.
                String category = data.getCategoryText(i) == null ? "" : data.getCategoryText(i);
                byCategory.computeIfAbsent(category, c -> new ArrayList<>()).add(v);
            }
        }
        for (Map.Entry<String, List<Double>> entry : byCategory.entrySet()) {
            // Sorts each group in place; both quartile and the fence scan depend on ascending
            // order.
            Collections.sort(entry.getValue());
            boxes.add(new Box(entry.getKey(), entry.getValue(), exclusive));
        }
    }

    /**
     * @return the quantile p of sorted values, interpolated at rank p(n+1)
     *         (exclusive) or p(n-1)+1 (inclusive), kept within the values
     */
    static double quartile(List<Double> sorted, double p, boolean exclusive) {
        int n = sorted.size();
        double rank = exclusive ? p * (n + 1) : p * (n - 1) + 1;
        // Clamping keeps the rank within 1..n, so small samples stay inside the list. With n = 2,
        // exclusive, p = 0.25 gives rank 0.75, which is raised to 1, the smallest value.
        rank = Math.max(1, Math.min(n, rank));
        int below = (int) Math.floor(rank);
        double fraction = rank - below;
        // The rank is 1-based, so below - 1 is the list index of the value at or under it.
        double low = sorted.get(below - 1);
        // When the rank equals n there is no next value, so the last value is returned. Inclusive,
        // n = 8, p = 0.25: rank 2.75 gives the second value plus 0.75 of the gap to the third.
        return below < n ? low + fraction * (sorted.get(below) - low) : low;
    }

    @Override
    public boolean isComputed() {
        return true;
    }

    /**
     * A read-only view of the boxes built by the constructor.
     */
    public List<Box> getBoxes() {
        return Collections.unmodifiableList(boxes);
    }

    @Override
    void writeExtra(JsonWriter json) {
        json.startArray("boxes");
        for (Box box : boxes) {
            json.startObject(null);
            json.writeString("category", box.category);
            json.writeNumber("count", box.count);
            json.writeNumber("q1", box.q1);
            json.writeNumber("median", box.median);
            json.writeNumber("q3", box.q3);
            json.writeNumber("mean", box.mean);
            json.writeNumber("whiskerLow", box.whiskerLow);
            json.writeNumber("whiskerHigh", box.whiskerHigh);
            json.startArray("outliers");
            // Outliers are written as unnamed numbers, smallest first.
            for (Double outlier : box.outliers) {
                json.writeNumber(null, outlier);
            }
            json.endArray();
            json.endObject();
        }
        json.endArray();
    }
}
