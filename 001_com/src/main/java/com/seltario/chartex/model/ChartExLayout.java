/*
 * Builds a read-only layout description for an extended (chartex) chart, one layout object per
 * series, in the model's series order. It loads the chart model and resolves the spreadsheet
 * behind the chart into a ChartExWorkbook. Each series is paired with its data element by id, and
 * a layout subclass is picked from the series' layout name. Three passes over the series are
 * needed: the first builds each SeriesData and marks owner series, the second builds the directly
 * chosen layouts, and the third fills the gaps with Pareto or plain layouts once every owner
 * exists. The result can report data differences and serialise itself as JSON.
 */
package com.seltario.chartex.model;

import com.seltario.chartex.ChartEx;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.docx4j.com.microsoft.schemas.office.drawing.x2014.chartex.CTChartData;
import org.docx4j.com.microsoft.schemas.office.drawing.x2014.chartex.CTChartSpace;
import org.docx4j.com.microsoft.schemas.office.drawing.x2014.chartex.CTData;
import org.docx4j.com.microsoft.schemas.office.drawing.x2014.chartex.CTExternalData;
import org.docx4j.com.microsoft.schemas.office.drawing.x2014.chartex.CTSeries;
import org.docx4j.model.chart.ChartExModel;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.OpcPackage;
import org.docx4j.openpackaging.packages.SpreadsheetMLPackage;
import org.docx4j.openpackaging.parts.DrawingML.ChartExSpacePart;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPart;
import org.docx4j.openpackaging.parts.WordprocessingML.EmbeddedPackagePart;

/**
 * Instances are immutable after construction; index i of getSeries() always corresponds to index i
 * of model.getSeries().
 */
public final class ChartExLayout {
    /**
     * Filled once by the static block; entries are used below as layout names and JSON keys,
     * looked up by index only.
     */
    private static final String[] strings;
    /**
     * Written as the first field of every toJson() result.
     */
    public static final int JSON_VERSION = 1;

    private final ChartExModel model;
    private final List<SeriesLayout> seriesLayouts;

    // Decodes the string table: length-prefixed segments, each XOR-ed with a 7-value key.
    static {
        String[] decoded = new String[11];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        int segmentLength = 10;
        int offset = -1;
        boolean secondPart = false;
        while (true) {
            offset++;
            String segment = packed.substring(offset, offset + segmentLength);
            char[] chars = segment.toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int key;
                switch (j % 7) {
                    case 0:
                        key = 18;
                        break;
                    case 1:
                        key = 123;
                        break;
                    case 2:
                        key = 48;
                        break;
                    case 3:
                        key = 5;
                        break;
                    case 4:
                        key = 59;
                        break;
                    case 5:
                        key = 31;
                        break;
                    default:
                        key = 10;
                        break;
                }
                chars[j] = (char) (chars[j] ^ key);
            }
            decoded[count++] = new String(chars).intern();
            offset += segmentLength;
            if (offset < packedLength) {
                segmentLength = packed.charAt(offset);
                continue;
            }
            if (secondPart) {
                break;
            }
            packed = "";
            packedLength = packed.length();
            segmentLength = 7;
            offset = -1;
            secondPart = true;
        }
        strings = decoded;
    }

    /**
     * The list is wrapped in an unmodifiable view, not copied; the factory drops its own
     * reference, so the view cannot change afterwards.
     */
    private ChartExLayout(ChartExModel model, List<SeriesLayout> seriesLayouts) {
        this.model = model;
        this.seriesLayouts = Collections.unmodifiableList(seriesLayouts);
    }

    /**
     * Reads the model from the part and delegates to of(ChartExModel), so both entry points give
     * the same result.
     */
    public static ChartExLayout of(ChartExSpacePart part) throws Docx4JException {
        return of(ChartExModel.read(part));
    }

    /**
     * Throws Docx4JException from the license check, from workbook loading, or from the model's
     * part; a chart without chartData yields an empty id map, so every series gets null data.
     */
    public static ChartExLayout of(ChartExModel model) throws Docx4JException {
        ChartEx.checkLicense();

        CTChartSpace chartSpace = model.getSource();
        ChartExWorkbook workbook = ChartExWorkbook.of(toSpreadsheetPackage(model.getPart()));
        // Keyed by the data id; if two data elements share an id, the later one replaces the
        // earlier.
        Map<Object, CTData> dataById = new HashMap<>();
        if ((chartSpace.getChartData() != null)) {
            for (final CTData data : chartSpace.getChartData().getData()) {
                dataById.put(data.getId(), data);
            }
        }

        List<ChartExModel.Series> seriesList = model.getSeries();
        List<SeriesData> dataSets = new ArrayList<>();
        // isOwner[k] becomes true when some series with the strings[7] layout names k as its
        // owner; it is passed only to HistogramLayout.
        boolean[] isOwner = new boolean[seriesList.size()];
        for (int i = 0; i < seriesList.size(); ++i) {
            final ChartExModel.Series series = seriesList.get(i);
            final CTSeries source = (CTSeries) series.getSource();
            // A series with no data id, or an id not in the map, passes null data to
            // SeriesData.of.
            final CTData data = (source.getDataId() == null) ? null : dataById.get((source.getDataId().getVal()));
            dataSets.add(SeriesData.of(series, data, workbook));

            final Long ownerIdx = source.getOwnerIdx();
            // The range check drops bad owner indexes: with 3 series, ownerIdx 2 marks series 2,
            // while ownerIdx 3 or -1 marks nothing.
            if ((strings[7].equals(series.getLayout()))
                    && (ownerIdx != null) && (ownerIdx >= 0) && (ownerIdx < seriesList.size())) {
                isOwner[(int) ownerIdx.longValue()] = true;
            }
        }

        final List<SeriesLayout> seriesLayouts = new ArrayList<>();
        for (int i = 0; i < seriesList.size(); ++i) {
            final ChartExModel.Series series = seriesList.get(i);
            final SeriesData data = dataSets.get(i);
            // A null layout name becomes the empty string, so it matches none of the names below
            // and reaches the placeholder branch.
            final String layout = (series.getLayout() == null) ? "" : series.getLayout();
            if (strings[10].equals(layout)) {
                seriesLayouts.add(new WaterfallLayout(i, series, data));
            } else if (strings[5].equals(layout)) {
                seriesLayouts.add(new FunnelLayout(i, series, data));
            } else if (strings[4].equals(layout)) {
                seriesLayouts.add(new HistogramLayout(i, series, data, isOwner[i]));
            } else if (strings[0].equals(layout)) {
                seriesLayouts.add(new BoxWhiskerLayout(i, series, data));
            } else if (strings[9].equals(layout)) {
                seriesLayouts.add(new TreemapLayout(i, series, data));
            } else if (strings[1].equals(layout)) {
                seriesLayouts.add(new SunburstLayout(i, series, data));
            } else {
                // The null placeholder is replaced in the next pass; that pass must run after this
                // one because a Pareto series may come before its owning histogram.
                seriesLayouts.add(null);
            }
        }

        for (int i = 0; i < seriesList.size(); ++i) {
            if (seriesLayouts.get(i) != null) {
                continue;
            }
            final ChartExModel.Series series = seriesList.get(i);
            final Long ownerIdx = ((CTSeries) series.getSource()).getOwnerIdx();
            // A missing or out-of-range ownerIdx gives no owner, so the series falls back to a
            // plain SeriesLayout.
            final SeriesLayout ownerSeries = (ownerIdx != null) && (ownerIdx >= 0) && (ownerIdx < seriesList.size())
                    ? seriesLayouts.get((int) ownerIdx.longValue())
                    : null;
            if ((strings[2].equals(series.getLayout()))
                    && (ownerSeries instanceof HistogramLayout)) {
                // Example: if series 1 has the strings[2] layout and ownerIdx 0, and series 0
                // became a HistogramLayout, series 1 gets ParetoLayout(1, series, layout of series
                // 0) and does not use its own SeriesData.
                seriesLayouts.set(i, new ParetoLayout(i, series, (HistogramLayout) ownerSeries));
            } else {
                seriesLayouts.set(i, new SeriesLayout(i, series, dataSets.get(i)));
            }
        }

        return new ChartExLayout(model, seriesLayouts);
    }

    /**
     * Returns the chart's own package when the chart already sits in a workbook; otherwise it
     * follows the external-data relationship to the embedded workbook. It returns null when any
     * link in that chain is absent or when the target is not a spreadsheet package.
     */
    static SpreadsheetMLPackage toSpreadsheetPackage(final ChartExSpacePart part) throws Docx4JException {
        if (part == null) {
            return null;
        }
        final OpcPackage op = part.getPackage();
        if (op instanceof SpreadsheetMLPackage) {
            return (SpreadsheetMLPackage) op;
        }
        final CTChartData chartData = ((CTChartSpace) part.getContents()).getChartData();
        if (chartData == null) {
            return null;
        }
        final CTExternalData externalData = chartData.getExternalData();
        if ((externalData == null) || (externalData.getId() == null) || (part.getRelationshipsPart() == null)) {
            return null;
        }
        final Part xlPart = part.getRelationshipsPart().getPart(chartData.getExternalData().getId());
        if (!(xlPart instanceof BinaryPart)) {
            return null;
        }

        // An EmbeddedPackagePart is extracted directly; any other BinaryPart is parsed from its
        // raw bytes.
        final OpcPackage embedded = (xlPart instanceof EmbeddedPackagePart)
                ? ((EmbeddedPackagePart) xlPart).extractPackage()
                : OpcPackage.load(new ByteArrayInputStream(((BinaryPart) xlPart).getBytes()));
        return (embedded instanceof SpreadsheetMLPackage) ? (SpreadsheetMLPackage) embedded : null;
    }

    public ChartExModel getModel() {
        return model;
    }

    public List<SeriesLayout> getSeries() {
        return seriesLayouts;
    }

    /**
     * A new list is built on each call. Pareto series are skipped because their layout is built
     * from the owner histogram rather than from their own data.
     */
    public List<SeriesData.Difference> getDifferences() {
        List<SeriesData.Difference> differences = new ArrayList<>();
        for (final SeriesLayout series : seriesLayouts) {
            if (!(series instanceof ParetoLayout)) {
                differences.addAll(series.getData().getDifferences());
            }
        }
        return differences;
    }

    /**
     * Produces one object holding the version, the shown-title flag and an array with each series'
     * layout in series order; the version is written through writeDouble.
     */
    public String toJson() {
        final JsonWriter writer = new JsonWriter();
        writer.startObject(null);
        writer.writeDouble(strings[3], JSON_VERSION);
        writer.writeBoolean(strings[6], model.getShownTitle());
        writer.startArray(strings[8]);
        for (final SeriesLayout series : seriesLayouts) {
            series.writeLayout(writer);
        }
        writer.endArray();
        writer.endObject();
        return writer.toString();
    }

}
