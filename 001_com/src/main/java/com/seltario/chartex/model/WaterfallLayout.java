/*
 * Works out the bars of a waterfall series in a single pass over its points, carrying a running
 * total. The constructor first collects the subtotal point indices from the series' layout
 * properties, then builds one Step for each point that has a value. Steps are fixed after
 * construction and are exposed read-only or written out as JSON.
 */
package com.seltario.chartex.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.docx4j.com.microsoft.schemas.office.drawing.x2014.chartex.CTSeries;
import org.docx4j.com.microsoft.schemas.office.drawing.x2014.chartex.CTSeriesLayoutProperties;
import org.docx4j.com.microsoft.schemas.office.drawing.x2014.chartex.CTSubtotalIndex;
import org.docx4j.model.chart.ChartExModel;

/**
 * The layout of a waterfall series: each point's bar runs from the running
 * total before it to the running total after it. A subtotal point's bar runs
 * from 0 to its value, which becomes the running total.
 */
public final class WaterfallLayout extends SeriesLayout {

    /** One bar of the waterfall. */
    public static final class Step {
        /**
         * The point's index in the series data, not its position in steps, because points without
         * a value are skipped.
         */
        private final int point;
        private final String category;
        private final double value;
        private final double start;
        private final double end;
        private final boolean subtotal;

        Step(int point, String category, double value, double start, double end, boolean subtotal) {
            this.point = point;
            this.category = category;
            this.value = value;
            this.start = start;
            this.end = end;
            this.subtotal = subtotal;
        }

        public String getCategory() {
            return category;
        }

        public double getValue() {
            return value;
        }

        public double getStart() {
            return start;
        }

        public double getEnd() {
            return end;
        }

        public boolean isSubtotal() {
            return subtotal;
        }
    }

    private final List<Step> steps = new ArrayList<>();

    WaterfallLayout(int index, ChartExModel.Series series, SeriesData data) {
        super(index, series, data);
        // Point indices marked as subtotals; this stays empty when the series has no layout
        // properties or no subtotal list.
        Set<Integer> subtotals = new HashSet<>();
        CTSeriesLayoutProperties layoutPr = ((CTSeries) series.getSource()).getLayoutPr();
        if (layoutPr != null && layoutPr.getSubtotals() != null) {
            for (CTSubtotalIndex idx : layoutPr.getSubtotals().getIdx()) {
                subtotals.add((int) idx.getVal());
            }
        }
        double running = 0;
        for (int i = 0; i < data.getPointCount(); i++) {
            Double v = data.getValue(i);
            // A missing value adds no step and leaves the running total untouched.
            if (v == null) {
                continue;
            }
            boolean subtotal = subtotals.contains(i);
            // For example, values 10, -3 and a subtotal of 7 give the steps 0→10, 10→7 and 0→7. A
            // plain 5 after that runs 7→12, because the subtotal's value replaces the running
            // total.
            double start = subtotal ? 0 : running;
            running = subtotal ? v : running + v;
            steps.add(new Step(i, data.getCategoryText(i), v, start, running, subtotal));
        }
    }

    @Override
    public boolean isComputed() {
        return true;
    }

    public List<Step> getSteps() {
        return Collections.unmodifiableList(steps);
    }

    @Override
    void writeExtra(JsonWriter json) {
        // Writes each step's point index, category, value, start, end and subtotal flag.
        json.startArray("steps");
        for (Step step : steps) {
            json.startObject(null);
            json.writeNumber("point", step.point);
            json.writeString("category", step.category);
            json.writeNumber("value", step.value);
            json.writeNumber("start", step.start);
            json.writeNumber("end", step.end);
            json.writeBoolean("subtotal", step.subtotal);
            json.endObject();
        }
        json.endArray();
    }
}
