/*
 * Renders a laid-out chartex chart into a Drawing in points. draw fills the chart space, then
 * takes the title, the legend and the plot in that order, each drawing into the space the previous
 * one left and handing back what remains. plan picks the series to draw, and the first of them
 * decides both the legend's entries and the kind of plot. The column and box plots use every
 * planned series, while the treemap, sunburst and funnel plots use only the first. Colours come
 * from the theme's six accents through accent, so the legend swatches match the drawn shapes.
 */
package com.seltario.chartex.render;

import com.seltario.chartex.model.BoxWhiskerLayout;
import com.seltario.chartex.model.ChartExLayout;
import com.seltario.chartex.model.FunnelLayout;
import com.seltario.chartex.model.HierarchyNode;
import com.seltario.chartex.model.HistogramLayout;
import com.seltario.chartex.model.ParetoLayout;
import com.seltario.chartex.model.SeriesLayout;
import com.seltario.chartex.model.SunburstLayout;
import com.seltario.chartex.model.TreemapLayout;
import com.seltario.chartex.model.WaterfallLayout;

import jakarta.xml.bind.JAXBElement;

import java.awt.Color;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.docx4j.chart.render.api.Drawing;
import org.docx4j.chart.render.api.TextStyle;
import org.docx4j.com.microsoft.schemas.office.drawing.x2014.chartex.CTChartTitle;
import org.docx4j.com.microsoft.schemas.office.drawing.x2014.chartex.CTLegend;
import org.docx4j.com.microsoft.schemas.office.drawing.x2014.chartex.STSidePos;
import org.docx4j.dml.CTRegularTextRun;
import org.docx4j.dml.CTTextParagraph;
import org.docx4j.model.chart.ChartExModel;
import org.docx4j.model.chart.ChartFonts;
import org.docx4j.model.color.ThemeColors;

/**
 * Draws a laid-out chartex chart: its title, its plot (one kind of plot for the
 * kind of its first drawn series) and its legend.
 */
final class ChartExDrawer {

    /** Space between the chart's parts, in points. */
    private static final double GAP = 7.2;

    /** The colour of the chart's text and lines (Office's 65% text colour). */
    private static final Color TEXT = new Color(89, 89, 89);

    /**
     * Used for the chart space's border and the columns' zero axis.
     */
    private static final Color LINE = new Color(217, 217, 217);

    private ChartExDrawer() {
    }

    /** A legend entry: its label and colour, drawn as a line where it stands for a line. */
    private static final class Entry {
        /**
         * Its colour is the same accent the drawer uses for the matching shapes, so entries line
         * up with the plot.
         */
        final String label;
        final Color color;
        final boolean line;

        Entry(String label, Color color, boolean line) {
            this.label = label;
            this.color = color;
            this.line = line;
        }
    }

    /**
     * @return the series that are drawn, in order: the visible series with a
     *         computed layout; null when there are none, and the chart can't be drawn
     */
    static List<SeriesLayout> plan(ChartExLayout layout) {
        // Series whose layout is not computed, or which are hidden, are left out here and so get
        // no legend entry or shape.
        List<SeriesLayout> drawn = new ArrayList<>();
        for (SeriesLayout series : layout.getSeries()) {
            if (series.isComputed() && !series.getSeries().isHidden()) {
                drawn.add(series);
            }
        }
        return drawn.isEmpty() ? null : drawn;
    }

    static Drawing draw(ChartExModel model, ChartExLayout layout, ThemeColors theme, ChartFonts fonts,
            double widthPt, double heightPt) {
        // The whole chart gets a white fill with a light border, and everything else is inset by
        // GAP.
        Drawing drawing = new Drawing(widthPt, heightPt);
        drawing.add(new Drawing.Area(new Rectangle2D.Double(0, 0, widthPt, heightPt), Color.WHITE, LINE, 0.75,
                "chartSpace"));
        TextStyle body = new TextStyle(fonts, "+mn-lt", 9, false, false, TEXT, 0);
        Rectangle2D area = new Rectangle2D.Double(GAP, GAP, widthPt - 2 * GAP, heightPt - 2 * GAP);

        List<SeriesLayout> plan = plan(layout);
        // The title is drawn even when no series can be drawn; in that case the legend and plot
        // are skipped and the chart shows only its title.
        if (model.getShownTitle()) {
            area = drawTitle(drawing, model, plan, fonts, area);
        }
        CTLegend legend = model.getSource().getChart().getLegend();
        if (legend != null && plan != null) {
            area = drawLegend(drawing, legend, entries(plan, theme), body, area);
        }
        if (plan != null) {
            drawPlot(drawing, plan, theme, body, area);
        }
        return drawing;
    }

    private static Rectangle2D drawTitle(Drawing drawing, ChartExModel model, List<SeriesLayout> plan,
            ChartFonts fonts, Rectangle2D area) {
        TextStyle style = new TextStyle(fonts, "+mn-lt", 14, false, false, TEXT, 0);
        CTChartTitle title = model.getSource().getChart().getTitle();
        String text = titleText(title);
        if (text == null) {
            // Without title text of its own, the title falls back to the first drawn series' name,
            // and then to "Chart Title".
            String name = plan == null ? null : plan.get(0).getData().getName();
            text = name == null ? "Chart Title" : name;
        }
        TextLayout.WrappedText wrapped = TextLayout.wrapText(area.getWidth(), text, style);
        // The text is centred at left plus half its width, so the alignment only moves the wrapped
        // block sideways within the area.
        double left = TextLayout.alignOffset(area.getX(), area.getMaxX(), wrapped.width,
                title.getAlign() == null ? null : title.getAlign().value());
        for (Drawing.Text t : wrapped.textDrawings(left + wrapped.width / 2, area.getY())) {
            drawing.add(t);
        }
        // The title's height plus one GAP is taken off the top of the area that goes on to the
        // legend and plot.
        double used = wrapped.height + GAP;
        return new Rectangle2D.Double(area.getX(), area.getY() + used, area.getWidth(), area.getHeight() - used);
    }

    /** @return the title's own text, or null where it has none */
    private static String titleText(CTChartTitle title) {
        if (title.getTx() == null) {
            return null;
        }
        if (title.getTx().getTxData() != null) {
            // A txData value wins when it has an element named "v"; otherwise rich text is tried.
            for (JAXBElement<?> e : title.getTx().getTxData().getContent()) {
                if ("v".equals(e.getName().getLocalPart())) {
                    return (String) e.getValue();
                }
            }
        }
        if (title.getTx().getRich() == null) {
            return null;
        }
        // Rich paragraphs are joined with newlines, and only plain text runs are kept. A rich body
        // with no paragraphs gives an empty string rather than null, so the fallback title is not
        // used.
        StringBuilder text = new StringBuilder();
        for (CTTextParagraph p : title.getTx().getRich().getP()) {
            if (text.length() > 0) {
                text.append('\n');
            }
            for (Object run : p.getEGTextRun()) {
                if (run instanceof CTRegularTextRun) {
                    text.append(((CTRegularTextRun) run).getT());
                }
            }
        }
        return text.toString();
    }

    private static List<Entry> entries(List<SeriesLayout> plan, ThemeColors theme) {
        List<Entry> entries = new ArrayList<>();
        SeriesLayout first = plan.get(0);
        // Waterfall entries are fixed and use accents 0, 1 and 2, the same indices drawColumns
        // picks for rising, falling and subtotal bars.
        if (first instanceof WaterfallLayout) {
            entries.add(new Entry("Increase", accent(theme, 0), false));
            entries.add(new Entry("Decrease", accent(theme, 1), false));
            entries.add(new Entry("Total", accent(theme, 2), false));
        } else if (first instanceof TreemapLayout || first instanceof SunburstLayout) {
            HierarchyNode root = first instanceof TreemapLayout ? ((TreemapLayout) first).getRoot()
                    : ((SunburstLayout) first).getRoot();
            // Hierarchical charts get one entry per top-level category, in the colour its whole
            // branch is drawn in.
            for (HierarchyNode node : root.getChildren()) {
                entries.add(new Entry(node.getName(), accent(theme, node.getColorIndex()), false));
            }
        } else {
            for (SeriesLayout series : plan) {
                String name = series.getData().getName();
                // Other charts get one entry per drawn series, named "Series" plus its index
                // counted from 1 when it has no name. Only a Pareto series is shown as a line.
                entries.add(new Entry(name == null ? "Series" + (series.getIndex() + 1) : name,
                        accent(theme, series.getIndex()), series instanceof ParetoLayout));
            }
        }
        return entries;
    }

    private static Rectangle2D drawLegend(Drawing drawing, CTLegend legend, List<Entry> entries, TextStyle style,
            Rectangle2D area) {
        // Without a position the legend goes at the top; the left and right positions stack the
        // entries in a column.
        STSidePos pos = legend.getPos() == null ? STSidePos.T : legend.getPos();
        boolean stacked = pos == STSidePos.L || pos == STSidePos.R;
        List<Double> widths = new ArrayList<>();
        for (Entry entry : entries) {
            widths.add(TextLayout.measure(style, entry.label));
        }
        TextLayout.BarLegend bar = new TextLayout.BarLegend(widths, TextLayout.lineHeight(style), stacked);
        // The legend starts centred in the area; each side below then pins one coordinate to that
        // edge and keeps it centred on the other axis.
        double left = area.getCenterX() - bar.totalWidth / 2;
        double top = area.getCenterY() - bar.totalHeight / 2;
        Rectangle2D rest;
        if (pos == STSidePos.L) {
            left = area.getX();
            // The returned area is the input minus the legend's band on that side; no gap is added
            // between the legend and the plot.
            rest = new Rectangle2D.Double(area.getX() + bar.totalWidth, area.getY(), area.getWidth() - bar.totalWidth,
                    area.getHeight());
        } else if (pos == STSidePos.R) {
            left = area.getMaxX() - bar.totalWidth;
            rest = new Rectangle2D.Double(area.getX(), area.getY(), area.getWidth() - bar.totalWidth, area.getHeight());
        } else if (pos == STSidePos.B) {
            top = area.getMaxY() - bar.totalHeight;
            rest = new Rectangle2D.Double(area.getX(), area.getY(), area.getWidth(), area.getHeight() - bar.totalHeight);
        } else {
            top = area.getY();
            rest = new Rectangle2D.Double(area.getX(), area.getY() + bar.totalHeight, area.getWidth(),
                    area.getHeight() - bar.totalHeight);
        }
        bar.setPosition(left, top);
        for (int i = 0; i < entries.size(); i++) {
            double[] row = bar.rows.get(i);
            Entry entry = entries.get(i);
            if (entry.line) {
                Rectangle2D icon = TextLayout.iconBounds(row);
                // A line entry is drawn as a 2.25 pt horizontal stroke through the middle of its
                // icon box; every other entry is a filled swatch.
                drawing.add(new Drawing.Area(new Line2D.Double(icon.getX(), icon.getCenterY(), icon.getMaxX(),
                        icon.getCenterY()), null, entry.color, 2.25, "legendEntry"));
            } else {
                drawing.add(new Drawing.Area(TextLayout.swatchBounds(row), entry.color, null, 0, "legendEntry"));
            }
            drawing.add(TextLayout.labelText(row, entry.label, style));
        }
        return rest;
    }

    private static void drawPlot(Drawing drawing, List<SeriesLayout> plan, ThemeColors theme, TextStyle style,
            Rectangle2D area) {
        // The first drawn series picks the plot; series of other kinds further along the plan are
        // drawn only by the box and column plots.
        SeriesLayout first = plan.get(0);
        if (first instanceof TreemapLayout) {
            drawTreemap(drawing, (TreemapLayout) first, theme, style, area);
        } else if (first instanceof SunburstLayout) {
            drawSunburst(drawing, (SunburstLayout) first, theme, area);
        } else if (first instanceof FunnelLayout) {
            drawFunnel(drawing, (FunnelLayout) first, theme, style, area);
        } else if (first instanceof BoxWhiskerLayout) {
            drawBoxes(drawing, plan, theme, style, area);
        } else {
            drawColumns(drawing, plan, theme, style, area);
        }
    }

    /** Waterfall steps or histogram bins as columns, with a Pareto line over the bins. */
    private static void drawColumns(Drawing drawing, List<SeriesLayout> plan, ThemeColors theme, TextStyle style,
            Rectangle2D area) {
        List<String> labels = new ArrayList<>();
        List<double[]> bars = new ArrayList<>();
        List<Color> colors = new ArrayList<>();
        List<Double> pareto = null;
        Color paretoColor = null;
        boolean histogram = false;
        for (SeriesLayout series : plan) {
            // Only the first waterfall or histogram series supplies the bars, because the
            // bars.isEmpty() check shuts out any later one.
            if (series instanceof WaterfallLayout && bars.isEmpty()) {
                for (WaterfallLayout.Step step : ((WaterfallLayout) series).getSteps()) {
                    labels.add(step.getCategory() == null ? "" : step.getCategory());
                    bars.add(new double[] { step.getStart(), step.getEnd() });
                    // Subtotals use accent 2, falling steps accent 1 and the rest accent 0,
                    // matching the legend built in entries.
                    colors.add(accent(theme, step.isSubtotal() ? 2 : step.getValue() < 0 ? 1 : 0));
                }
            } else if (series instanceof HistogramLayout && bars.isEmpty()) {
                histogram = true;
                for (HistogramLayout.Bin bin : ((HistogramLayout) series).getBins()) {
                    labels.add(bin.getLabel());
                    bars.add(new double[] { 0, bin.getValue() });
                    colors.add(accent(theme, series.getIndex()));
                }
            } else if (series instanceof ParetoLayout) {
                // When more than one Pareto series is planned, the last one's line is drawn.
                pareto = ((ParetoLayout) series).getCumulative();
                paretoColor = accent(theme, series.getIndex());
            }
        }
        if (bars.isEmpty()) {
            return;
        }
        // The range starts at 0, so the zero axis is always inside it. Bars running 0→10 and 10→7
        // give a range of 0 to 10.
        double low = 0;
        double high = 0;
        for (double[] bar : bars) {
            low = Math.min(low, Math.min(bar[0], bar[1]));
            high = Math.max(high, Math.max(bar[0], bar[1]));
        }
        // A flat range is widened by 1 so that y never divides by zero.
        if (high == low) {
            high = low + 1;
        }
        double labelHeight = TextLayout.lineHeight(style);
        // Space for one line of labels plus half a GAP is kept free under the plot.
        Rectangle2D plot = new Rectangle2D.Double(area.getX(), area.getY(), area.getWidth(),
                area.getHeight() - labelHeight - GAP / 2);
        double slot = plot.getWidth() / bars.size();
        // Histogram bins nearly touch at 94 % of their slot, while waterfall columns take 60 %;
        // each bar is centred in its slot.
        double barWidth = histogram ? slot * 0.94 : slot * 0.6;
        for (int i = 0; i < bars.size(); i++) {
            double top = y(plot, Math.max(bars.get(i)[0], bars.get(i)[1]), low, high);
            double bottom = y(plot, Math.min(bars.get(i)[0], bars.get(i)[1]), low, high);
            double x = plot.getX() + i * slot + (slot - barWidth) / 2;
            // A zero-height bar is still drawn 0.5 pt tall so that it stays visible.
            drawing.add(new Drawing.Area(new Rectangle2D.Double(x, top, barWidth, Math.max(bottom - top, 0.5)),
                    colors.get(i), null, 0, "dataPoint"));
            drawLabel(drawing, style, labels.get(i), plot.getX() + (i + 0.5) * slot, plot.getMaxY() + GAP / 2, slot);
        }
        double zero = y(plot, 0, low, high);
        drawing.add(new Drawing.Area(new Line2D.Double(plot.getX(), zero, plot.getMaxX(), zero), null, LINE, 0.75,
                "axis"));
        if (pareto != null && !pareto.isEmpty()) {
            Path2D line = new Path2D.Double();
            for (int i = 0; i < pareto.size() && i < bars.size(); i++) {
                double x = plot.getX() + (i + 0.5) * slot;
                // Cumulative values are mapped as fractions of the whole plot height, not on the
                // columns' low to high scale, so 1 lands on the plot's top edge. Points are placed
                // at the slot centres, up to the shorter of the two lists.
                double y = plot.getMaxY() - pareto.get(i) * plot.getHeight();
                if (i == 0) {
                    line.moveTo(x, y);
                } else {
                    line.lineTo(x, y);
                }
            }
            drawing.add(new Drawing.Area(line, null, paretoColor, 2.25, "paretoLine"));
        }
    }

    private static void drawFunnel(Drawing drawing, FunnelLayout funnel, ThemeColors theme, TextStyle style,
            Rectangle2D area) {
        List<FunnelLayout.Bar> bars = funnel.getBars();
        double labelWidth = 0;
        for (FunnelLayout.Bar bar : bars) {
            // The label column is as wide as the longest category but no more than a third of the
            // area, and bars are centred in what is left after a GAP.
            labelWidth = Math.max(labelWidth, TextLayout.measure(style, text(bar.getCategory())));
        }
        labelWidth = Math.min(labelWidth, area.getWidth() / 3);
        double plotX = area.getX() + labelWidth + GAP;
        double plotWidth = area.getWidth() - labelWidth - GAP;
        // Each bar gets an equal share of the area's height and fills its middle 80 %.
        // bar.getWidth() is taken as a fraction of the plot width.
        double slot = bars.isEmpty() ? 0 : area.getHeight() / bars.size();
        for (int i = 0; i < bars.size(); i++) {
            FunnelLayout.Bar bar = bars.get(i);
            double width = bar.getWidth() * plotWidth;
            double top = area.getY() + i * slot + slot * 0.1;
            drawing.add(new Drawing.Area(new Rectangle2D.Double(plotX + (plotWidth - width) / 2, top, width, slot * 0.8),
                    accent(theme, funnel.getIndex()), null, 0, "dataPoint"));
            String label = text(bar.getCategory());
            // The label is right-aligned to end one GAP before the plot and is centred vertically
            // on the bar.
            double baseline = top + (slot * 0.8 - TextLayout.lineHeight(style)) / 2 + TextLayout.ascent(style);
            double w = TextLayout.measure(style, label);
            drawing.add(style.text(label, plotX - GAP - w, baseline, w, 0, "axisLabel"));
        }
    }

    /** The boxes of each series, side by side within each category. */
    private static void drawBoxes(Drawing drawing, List<SeriesLayout> plan, ThemeColors theme, TextStyle style,
            Rectangle2D area) {
        // Categories keep the order in which they are first met across the series. The value range
        // covers the whiskers and outliers of every box and is stretched to include 0.
        Set<String> categories = new LinkedHashSet<>();
        List<BoxWhiskerLayout> series = new ArrayList<>();
        double low = Double.POSITIVE_INFINITY;
        double high = Double.NEGATIVE_INFINITY;
        for (SeriesLayout layout : plan) {
            if (layout instanceof BoxWhiskerLayout) {
                series.add((BoxWhiskerLayout) layout);
                for (BoxWhiskerLayout.Box box : ((BoxWhiskerLayout) layout).getBoxes()) {
                    categories.add(box.getCategory());
                    low = Math.min(low, box.getWhiskerLow());
                    high = Math.max(high, box.getWhiskerHigh());
                    for (double outlier : box.getOutliers()) {
                        low = Math.min(low, outlier);
                        high = Math.max(high, outlier);
                    }
                }
            }
        }
        if (categories.isEmpty()) {
            return;
        }
        low = Math.min(low, 0);
        if (high <= low) {
            high = low + 1;
        }
        Rectangle2D plot = new Rectangle2D.Double(area.getX(), area.getY(), area.getWidth(),
                area.getHeight() - TextLayout.lineHeight(style) - GAP / 2);
        List<String> order = new ArrayList<>(categories);
        // Each category slot keeps 10 % free at each side and splits the middle 80 % equally among
        // the series. Each box takes 70 % of its share, centred. With a slot of 100 and two
        // series, a share is 40, and the second series' box starts 66 into the slot and is 28
        // wide.
        double slot = plot.getWidth() / order.size();
        double sub = slot * 0.8 / series.size();
        for (int c = 0; c < order.size(); c++) {
            drawLabel(drawing, style, order.get(c), plot.getX() + (c + 0.5) * slot, plot.getMaxY() + GAP / 2, slot);
            for (int s = 0; s < series.size(); s++) {
                for (BoxWhiskerLayout.Box box : series.get(s).getBoxes()) {
                    // Boxes are matched to a category by equal names, so a series with no box in a
                    // category leaves a gap there.
                    if (!box.getCategory().equals(order.get(c))) {
                        continue;
                    }
                    Color color = accent(theme, series.get(s).getIndex());
                    double x = plot.getX() + c * slot + slot * 0.1 + s * sub + sub * 0.15;
                    double w = sub * 0.7;
                    double center = x + w / 2;
                    double q3 = y(plot, box.getQ3(), low, high);
                    double q1 = y(plot, box.getQ1(), low, high);
                    // The box, median and mean are drawn over the whisker line, so the line shows
                    // only above and below the box. The mean is marked by a 5 pt cross, and each
                    // outlier by a 4 pt ring in the series colour.
                    drawing.add(new Drawing.Area(new Line2D.Double(center, y(plot, box.getWhiskerHigh(), low, high),
                            center, y(plot, box.getWhiskerLow(), low, high)), null, TEXT, 0.75, "whisker"));
                    drawing.add(new Drawing.Area(new Rectangle2D.Double(x, q3, w, Math.max(q1 - q3, 0.5)), color, TEXT,
                            0.75, "box"));
                    double median = y(plot, box.getMedian(), low, high);
                    drawing.add(new Drawing.Area(new Line2D.Double(x, median, x + w, median), null, TEXT, 0.75,
                            "median"));
                    double mean = y(plot, box.getMean(), low, high);
                    Path2D cross = new Path2D.Double();
                    cross.moveTo(center - 2.5, mean - 2.5);
                    cross.lineTo(center + 2.5, mean + 2.5);
                    cross.moveTo(center - 2.5, mean + 2.5);
                    cross.lineTo(center + 2.5, mean - 2.5);
                    drawing.add(new Drawing.Area(cross, null, TEXT, 0.75, "mean"));
                    for (double outlier : box.getOutliers()) {
                        double oy = y(plot, outlier, low, high);
                        drawing.add(new Drawing.Area(new Ellipse2D.Double(center - 2, oy - 2, 4, 4), null, color, 0.75,
                                "outlier"));
                    }
                }
            }
        }
    }

    private static void drawTreemap(Drawing drawing, TreemapLayout treemap, ThemeColors theme, TextStyle style,
            Rectangle2D area) {
        for (TreemapLayout.Rect rect : treemap.getRects()) {
            // Unit-square rectangles are scaled to the plot area. Only leaves are filled, since
            // each parent's rectangle is the union of its children's.
            Rectangle2D r = new Rectangle2D.Double(area.getX() + rect.getX() * area.getWidth(),
                    area.getY() + rect.getY() * area.getHeight(), rect.getWidth() * area.getWidth(),
                    rect.getHeight() * area.getHeight());
            if (rect.getNode().isLeaf()) {
                drawing.add(new Drawing.Area(r, accent(theme, rect.getNode().getColorIndex()), Color.WHITE, 0.75,
                        "dataPoint"));
                String label = text(rect.getNode().getName());
                double w = TextLayout.measure(style, label);
                // A label goes in the top-left corner with a 2 pt inset, and only if it fits with
                // 4 pt to spare in both width and height.
                if (w + 4 <= r.getWidth() && TextLayout.lineHeight(style) + 4 <= r.getHeight()) {
                    drawing.add(style.text(label, r.getX() + 2, r.getY() + 2 + TextLayout.ascent(style), w, 0,
                            "dataLabel"));
                }
            }
        }
    }

    private static void drawSunburst(Drawing drawing, SunburstLayout sunburst, ThemeColors theme, Rectangle2D area) {
        // The arcs' inner and outer radii are fractions of half the area's shorter side, around
        // the area's centre.
        double radius = Math.min(area.getWidth(), area.getHeight()) / 2;
        double cx = area.getCenterX();
        double cy = area.getCenterY();
        for (SunburstLayout.Arc arc : sunburst.getArcs()) {
            double outer = arc.getOuter() * radius;
            double inner = arc.getInner() * radius;
            // chart angles run clockwise from 12 o'clock, Java's anticlockwise from 3 o'clock
            Area ring = new Area(new Arc2D.Double(cx - outer, cy - outer, 2 * outer, 2 * outer,
                    90 - arc.getStart() - arc.getSweep(), arc.getSweep(), Arc2D.PIE));
            ring.subtract(new Area(new Ellipse2D.Double(cx - inner, cy - inner, 2 * inner, 2 * inner)));
            drawing.add(new Drawing.Area(ring, accent(theme, arc.getNode().getColorIndex()), Color.WHITE, 0.75,
                    "dataPoint"));
        }
    }

    /** Draws a label centred under a slot, cut to the slot's width. */
    private static void drawLabel(Drawing drawing, TextStyle style, String label, double centerX, double top,
            double width) {
        String text = label;
        // Characters are dropped from the end one at a time until the label fits, but at least one
        // character is always kept, even if it overflows.
        while (text.length() > 1 && TextLayout.measure(style, text) > width) {
            text = text.substring(0, text.length() - 1);
        }
        double w = TextLayout.measure(style, text);
        drawing.add(style.text(text, centerX - w / 2, top + TextLayout.ascent(style), w, 0, "axisLabel"));
    }

    private static double y(Rectangle2D plot, double value, double low, double high) {
        // Maps low to the plot's bottom and high to its top. In a plot spanning 0 to 100
        // vertically with a range of 0 to 10, the value 5 maps to 50.
        return plot.getMaxY() - (value - low) / (high - low) * plot.getHeight();
    }

    private static String text(String label) {
        return label == null ? "" : label;
    }

    /** @return the theme's accent colour for a series or top-level category, cycling through the six */
    private static Color accent(ThemeColors theme, int index) {
        // floorMod keeps every index in range, so 7 maps to accent2 and -1 maps to accent6.
        return theme.getSchemeColor("accent" + (Math.floorMod(index, 6) + 1));
    }
}
