package com.seltario.chartex.model;

import jakarta.xml.bind.JAXBElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.docx4j.XmlUtils;
import org.docx4j.com.microsoft.schemas.office.drawing.x2014.chartex.CTData;
import org.docx4j.com.microsoft.schemas.office.drawing.x2014.chartex.CTFormula;
import org.docx4j.com.microsoft.schemas.office.drawing.x2014.chartex.CTNumericDimension;
import org.docx4j.com.microsoft.schemas.office.drawing.x2014.chartex.CTNumericLevel;
import org.docx4j.com.microsoft.schemas.office.drawing.x2014.chartex.CTNumericValue;
import org.docx4j.com.microsoft.schemas.office.drawing.x2014.chartex.CTSeries;
import org.docx4j.com.microsoft.schemas.office.drawing.x2014.chartex.CTStringDimension;
import org.docx4j.com.microsoft.schemas.office.drawing.x2014.chartex.CTStringLevel;
import org.docx4j.com.microsoft.schemas.office.drawing.x2014.chartex.CTStringValue;
import org.docx4j.com.microsoft.schemas.office.drawing.x2014.chartex.STFormulaDirection;
import org.docx4j.com.microsoft.schemas.office.drawing.x2014.chartex.STStringDimensionType;
import org.docx4j.model.chart.ChartExModel;
import org.xlsx4j.org.apache.poi.ss.usermodel.DataFormatter;

/**
 * Where the numbers and labels of a series come from: the cache in the chart
 * part (cx:data) and, where the chart's workbook is there, the cells its
 * formulas (cx:f) name. The workbook's cells win; every point where they differ
 * from the cache is recorded as a {@link Difference}.
 */
public final class SeriesData {

    /** Where a dimension's points were read from. */
    public enum Source {
        /** The series has no such dimension. */
        NONE,
        /** The part's cache. */
        CACHE,
        /** The workbook's cells. */
        WORKBOOK
    }

    /** A point at which the cache and the workbook disagree. */
    public static final class Difference {
        private final String dimension;
        private final int point;
        private final Object cached;
        private final Object workbook;

        Difference(String dimension, int point, Object cached, Object workbook) {
            this.dimension = dimension;
            this.point = point;
            this.cached = cached;
            this.workbook = workbook;
        }

        /** @return the dimension: a category level (cat0 is the top) or val */
        public String getDimension() {
            return dimension;
        }

        /** @return the point, or -1 where the point counts differ */
        public int getPoint() {
            return point;
        }

        public Object getCached() {
            return cached;
        }

        public Object getWorkbook() {
            return workbook;
        }

        @Override
        public String toString() {
            return dimension + (point < 0 ? " point count" : "[" + point + "]") + ": cache " + cached
                    + ", workbook " + workbook;
        }
    }

    private String name;
    private int pointCount;
    /** Category labels by level, top level first; null where a point has none. */
    private final List<List<String>> categories = new ArrayList<>();
    private final List<Double> values = new ArrayList<>();
    private Source categorySource = Source.NONE;
    private Source valueSource = Source.NONE;
    private int valueType = -1;
    private String formatCode;
    private boolean checked;
    private final List<Difference> differences = new ArrayList<>();

    private SeriesData() {
    }

    /**
     * Reads a series' data.
     *
     * @param series the series
     * @param data its cx:data, or null
     * @param workbook the chart's workbook, or null
     */
    public static SeriesData of(ChartExModel.Series series, CTData data, ChartExWorkbook workbook) {
        SeriesData result = new SeriesData();
        result.readName((CTSeries) series.getSource(), workbook);
        if (data != null) {
            for (Object o : data.getNumDimOrStrDim()) {
                Object dim = XmlUtils.unwrap(o);
                if (dim instanceof CTStringDimension && result.categorySource == Source.NONE
                        && ((CTStringDimension) dim).getType() == STStringDimensionType.CAT) {
                    result.readCategories((CTStringDimension) dim, workbook);
                } else if (dim instanceof CTNumericDimension && result.valueSource == Source.NONE) {
                    result.readValues((CTNumericDimension) dim, workbook);
                }
            }
        }
        result.pointCount = result.values.size();
        for (List<String> level : result.categories) {
            result.pointCount = Math.max(result.pointCount, level.size());
        }
        return result;
    }

    private void readName(CTSeries series, ChartExWorkbook workbook) {
        if (series.getTx() == null || series.getTx().getTxData() == null) {
            return;
        }
        String formula = null;
        for (JAXBElement<?> e : series.getTx().getTxData().getContent()) {
            if ("v".equals(e.getName().getLocalPart())) {
                name = (String) e.getValue();
            } else if ("f".equals(e.getName().getLocalPart())) {
                formula = ((CTFormula) e.getValue()).getValue();
            }
        }
        List<List<Object>> cells = workbook == null ? null : workbook.resolve(formula);
        if (cells != null && !cells.isEmpty() && !cells.get(0).isEmpty()) {
            String fromWorkbook = text(cells.get(0).get(0));
            checked = true;
            if (name != null && !name.equals(fromWorkbook)) {
                differences.add(new Difference("name", 0, name, fromWorkbook));
            }
            name = fromWorkbook;
        }
    }

    private void readCategories(CTStringDimension dim, ChartExWorkbook workbook) {
        CTFormula formula = null;
        List<CTStringLevel> levels = new ArrayList<>();
        for (JAXBElement<?> e : dim.getContent()) {
            if (e.getValue() instanceof CTStringLevel) {
                levels.add((CTStringLevel) e.getValue());
            } else if ("f".equals(e.getName().getLocalPart())) {
                formula = (CTFormula) e.getValue();
            }
        }
        // the cache lists the innermost level first
        List<List<String>> cached = new ArrayList<>();
        for (int l = levels.size() - 1; l >= 0; l--) {
            CTStringLevel level = levels.get(l);
            List<String> labels = new ArrayList<>(Collections.nCopies((int) level.getPtCount(), (String) null));
            for (CTStringValue pt : level.getPt()) {
                set(labels, (int) pt.getIdx(), pt.getValue());
            }
            cached.add(labels);
        }
        categorySource = levels.isEmpty() ? Source.NONE : Source.CACHE;
        categories.addAll(cached);

        List<List<Object>> cells = lines(formula, workbook);
        if (cells == null) {
            return;
        }
        checked = true;
        categorySource = Source.WORKBOOK;
        categories.clear();
        for (List<Object> line : cells) {
            List<String> labels = new ArrayList<>();
            for (Object cell : line) {
                labels.add(text(cell));
            }
            categories.add(labels);
        }
        for (int l = 0; l < Math.max(cached.size(), categories.size()); l++) {
            compare("cat" + l, l < cached.size() ? cached.get(l) : Collections.emptyList(),
                    l < categories.size() ? categories.get(l) : Collections.emptyList());
        }
    }

    private void readValues(CTNumericDimension dim, ChartExWorkbook workbook) {
        valueType = dim.getType().ordinal();
        CTFormula formula = null;
        CTNumericLevel level = null;
        for (JAXBElement<?> e : dim.getContent()) {
            if (e.getValue() instanceof CTNumericLevel && level == null) {
                level = (CTNumericLevel) e.getValue();
            } else if ("f".equals(e.getName().getLocalPart())) {
                formula = (CTFormula) e.getValue();
            }
        }
        List<Double> cached = new ArrayList<>();
        if (level != null) {
            valueSource = Source.CACHE;
            formatCode = level.getFormatCode();
            cached.addAll(Collections.nCopies((int) level.getPtCount(), (Double) null));
            for (CTNumericValue pt : level.getPt()) {
                set(cached, (int) pt.getIdx(), pt.getValue());
            }
        }
        values.addAll(cached);

        List<List<Object>> cells = lines(formula, workbook);
        if (cells == null) {
            return;
        }
        checked = true;
        valueSource = Source.WORKBOOK;
        values.clear();
        for (Object cell : cells.isEmpty() ? Collections.emptyList() : cells.get(0)) {
            values.add(cell instanceof Double ? (Double) cell : null);
        }
        compare("val", cached, values);
    }

    /**
     * @return the formula's cells as lines of points (one line a level, top
     *         level first), or null where the formula can't be resolved
     */
    private static List<List<Object>> lines(CTFormula formula, ChartExWorkbook workbook) {
        List<List<Object>> cells = workbook == null || formula == null ? null : workbook.resolve(formula.getValue());
        if (cells == null || formula.getDir() == STFormulaDirection.ROW) {
            return cells;
        }
        // by default each column of the range is a level
        List<List<Object>> columns = new ArrayList<>();
        for (List<Object> row : cells) {
            for (int c = 0; c < row.size(); c++) {
                if (columns.size() <= c) {
                    columns.add(new ArrayList<>());
                }
                columns.get(c).add(row.get(c));
            }
        }
        return columns;
    }

    private void compare(String dimension, List<?> cached, List<?> workbook) {
        if (cached.size() != workbook.size()) {
            differences.add(new Difference(dimension, -1, cached.size(), workbook.size()));
        }
        for (int i = 0; i < Math.min(cached.size(), workbook.size()); i++) {
            Object a = cached.get(i);
            Object b = workbook.get(i);
            boolean same = a instanceof Double && b instanceof Double
                    ? Math.abs((Double) a - (Double) b) <= 1e-9 * Math.max(1, Math.abs((Double) a))
                    : a == null ? b == null : a.equals(b);
            if (!same) {
                differences.add(new Difference(dimension, i, a, b));
            }
        }
    }

    private static <T> void set(List<T> list, int index, T value) {
        while (list.size() <= index) {
            list.add(null);
        }
        list.set(index, value);
    }

    /** @return a cell's value as a label: numbers in Excel's General format */
    private static String text(Object cell) {
        if (cell instanceof Double) {
            return new DataFormatter().formatRawCellContents((Double) cell, 0, "General");
        }
        if (cell instanceof Boolean) {
            return ((Boolean) cell) ? "TRUE" : "FALSE";
        }
        return (String) cell;
    }

    /** @return the series' name, or null */
    public String getName() {
        return name;
    }

    public int getPointCount() {
        return pointCount;
    }

    /** @return the number of category levels */
    public int getCategoryLevels() {
        return categories.size();
    }

    public Source getCategorySource() {
        return categorySource;
    }

    public Source getValueSource() {
        return valueSource;
    }

    /** @return the type of the values' dimension (the ordinal of its STNumericDimensionType), or -1 */
    public int getValueType() {
        return valueType;
    }

    /** @return the number format of the cached values, or null */
    public String getFormatCode() {
        return formatCode;
    }

    /** @return whether the cache was checked against the workbook */
    public boolean isChecked() {
        return checked;
    }

    public List<Difference> getDifferences() {
        return Collections.unmodifiableList(differences);
    }

    /** @return the values that are present, in point order */
    public double[] getNumbers() {
        return values.stream().filter(v -> v != null).mapToDouble(Double::doubleValue).toArray();
    }

    /** @return the value of a point, or null for a gap */
    public Double getValue(int point) {
        return point < values.size() ? values.get(point) : null;
    }

    /** @return the label of a point at the innermost category level, or null */
    public String getCategoryText(int point) {
        List<String> path = getCategory(point);
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /** @return the category path of a point, from the top level down; null where a level has no label */
    public List<String> getCategory(int point) {
        List<String> path = new ArrayList<>();
        for (List<String> level : categories) {
            path.add(point < level.size() ? level.get(point) : null);
        }
        return path;
    }
}
