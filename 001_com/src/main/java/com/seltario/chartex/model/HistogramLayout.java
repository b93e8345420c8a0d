package com.seltario.chartex.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.docx4j.com.microsoft.schemas.office.drawing.x2014.chartex.CTBinning;
import org.docx4j.com.microsoft.schemas.office.drawing.x2014.chartex.CTSeries;
import org.docx4j.com.microsoft.schemas.office.drawing.x2014.chartex.CTSeriesLayoutProperties;
import org.docx4j.com.microsoft.schemas.office.drawing.x2014.chartex.STIntervalClosedSide;
import org.docx4j.model.chart.ChartExModel;

/**
 * The layout of a histogram series: its values counted in bins, or, where the
 * series aggregates by category, summed per category.
 *
 * <p>Bins are as wide as the binning's bin size, or the range split in its bin
 * count, or else as Scott's rule gives (3.5 standard deviations over the cube
 * root of the count). Intervals are closed on the right unless the binning says
 * left; the underflow and overflow bins take the values beyond those limits.
 */
public final class HistogramLayout extends SeriesLayout {

    /** One bin of the histogram. */
    public static final class Bin {
        private final String label;
        private final double lower;
        private final double upper;
        private double value;

        Bin(String label, double lower, double upper) {
            this.label = label;
            this.lower = lower;
            this.upper = upper;
        }

        public String getLabel() {
            return label;
        }

        /** @return the count of values in the bin, or their sum for a category */
        public double getValue() {
            return value;
        }
    }

    private final List<Bin> bins = new ArrayList<>();

    HistogramLayout(int index, ChartExModel.Series series, SeriesData data, boolean ownsPareto) {
        super(index, series, data);
        CTSeriesLayoutProperties layoutPr = ((CTSeries) series.getSource()).getLayoutPr();
        if (layoutPr != null && layoutPr.getAggregation() != null) {
            aggregate(data);
        } else {
            binValues(data.getNumbers(), layoutPr == null ? null : layoutPr.getBinning(), data.getFormatCode());
        }
        if (ownsPareto) {
            bins.sort(Comparator.comparingDouble((Bin bin) -> bin.value).reversed());
        }
    }

    private void aggregate(SeriesData data) {
        Map<String, Bin> byCategory = new LinkedHashMap<>();
        for (int i = 0; i < data.getPointCount(); i++) {
            Double v = data.getValue(i);
            if (v != null) {
                String category = data.getCategoryText(i) == null ? "" : data.getCategoryText(i);
                byCategory.computeIfAbsent(category, c -> new Bin(c, Double.NaN, Double.NaN)).value += v;
            }
        }
        bins.addAll(byCategory.values());
    }

    private void binValues(double[] values, CTBinning binning, String format) {
        if (values.length == 0) {
            return;
        }
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        double sum = 0;
        for (double v : values) {
            min = Math.min(min, v);
            max = Math.max(max, v);
            sum += v;
        }
        Double underflow = binning == null ? null : limit(binning.getUnderflow());
        Double overflow = binning == null ? null : limit(binning.getOverflow());
        boolean closedLeft = binning != null && binning.getIntervalClosed() == STIntervalClosedSide.L;
        double start = underflow != null ? underflow : min;
        double end = overflow != null ? overflow : max;

        double width;
        if (binning != null && binning.getBinSize() != null && binning.getBinSize() > 0) {
            width = binning.getBinSize();
        } else if (binning != null && binning.getBinCount() != null && binning.getBinCount() > 0) {
            width = (end - start) / binning.getBinCount();
        } else {
            double mean = sum / values.length;
            double squares = 0;
            for (double v : values) {
                squares += (v - mean) * (v - mean);
            }
            double deviation = values.length > 1 ? Math.sqrt(squares / (values.length - 1)) : 0;
            width = 3.5 * deviation / Math.cbrt(values.length);
        }
        int count = width > 0 && end > start ? (int) Math.max(1, Math.ceil((end - start) / width - 1e-9)) : 1;
        if (width <= 0 || end <= start) {
            width = Math.max(end - start, 0);
        }

        if (underflow != null) {
            bins.add(new Bin((closedLeft ? "<" : "\u2264") + formatValue(underflow, format), Double.NEGATIVE_INFINITY,
                    underflow));
        }
        for (int b = 0; b < count; b++) {
            double lower = start + b * width;
            double upper = b == count - 1 ? Math.max(start + count * width, end) : start + (b + 1) * width;
            boolean outerLeft = b == 0 && underflow == null;
            boolean outerRight = b == count - 1 && overflow == null;
            String open = closedLeft || outerLeft ? "[" : "(";
            String close = !closedLeft || outerRight ? "]" : ")";
            bins.add(new Bin(open + formatValue(lower, format) + ", " + formatValue(upper, format) + close, lower, upper));
        }
        if (overflow != null) {
            bins.add(new Bin((closedLeft ? "\u2265" : ">") + formatValue(overflow, format), overflow,
                    Double.POSITIVE_INFINITY));
        }
        int first = underflow != null ? 1 : 0;
        for (double v : values) {
            int bin;
            if (underflow != null && (closedLeft ? v < underflow : v <= underflow)) {
                bin = 0;
            } else if (overflow != null && (closedLeft ? v >= overflow : v > overflow)) {
                bin = bins.size() - 1;
            } else {
                // rounded, so that a value on a boundary isn't moved across it by a rounding error
                double offset = width > 0 ? Math.rint((v - start) / width * 1e9) / 1e9 : 0;
                // closed on the right: a value on a boundary belongs to the lower bin
                int b = closedLeft ? (int) Math.floor(offset) : (int) Math.ceil(offset) - 1;
                bin = first + Math.max(0, Math.min(count - 1, b));
            }
            bins.get(bin).value++;
        }
    }

    /** @return a binning limit, or null for "auto" */
    private static Double limit(String value) {
        if (value == null) {
            return null;
        }
        try {
            return Double.valueOf(value);
        } catch (NumberFormatException auto) {
            return null;
        }
    }

    @Override
    public boolean isComputed() {
        return true;
    }

    /** @return the sum of the bins' values */
    public double getTotal() {
        double total = 0;
        for (Bin bin : bins) {
            total += bin.value;
        }
        return total;
    }

    /** @return the bins in display order: by value, descending, where the histogram owns a Pareto line */
    public List<Bin> getBins() {
        return Collections.unmodifiableList(bins);
    }

    @Override
    void writeExtra(JsonWriter json) {
        json.writeNumber("total", getTotal());
        json.startArray("bins");
        for (Bin bin : bins) {
            json.startObject(null);
            json.writeString("label", bin.label);
            json.writeNumber("lower", bin.lower);
            json.writeNumber("upper", bin.upper);
            json.writeNumber("value", bin.value);
            json.endObject();
        }
        json.endArray();
    }
}
