/*
 * Lays out a hierarchy's positively valued nodes as nested rectangles in the unit square. The
 * constructor builds the node tree and then runs squarify on the root over the whole square.
 * squarify cuts its rectangle into rows along the shorter side, records a Rect for each child and
 * recurses into it, so rects is complete, in pre-order, once construction ends. writeExtra
 * serialises both the tree and those rectangles.
 */
package com.seltario.chartex.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.docx4j.model.chart.ChartExModel;

/**
 * The layout of a treemap series: the category hierarchy laid out as nested
 * rectangles in the unit square, each with an area in proportion to its value,
 * by the squarified algorithm (children in order of value, rows kept as close
 * to square as they can be).
 */
public final class TreemapLayout extends SeriesLayout {

    /** A node's rectangle, as fractions of the plot's width and height. */
    public static final class Rect {
        private final HierarchyNode node;
        private final double x;
        private final double y;
        private final double width;
        private final double height;

        Rect(HierarchyNode node, double x, double y, double width, double height) {
            this.node = node;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        public HierarchyNode getNode() {
            return node;
        }

        public double getX() {
            return x;
        }

        public double getY() {
            return y;
        }

        public double getWidth() {
            return width;
        }

        public double getHeight() {
            return height;
        }
    }

    /**
     * Built from the series data in the constructor; the drawer's legend lists its direct
     * children.
     */
    private final HierarchyNode root;
    /**
     * Filled only during construction by squarify, each parent's Rect before its children's;
     * getRects hands it out read-only.
     */
    private final List<Rect> rects = new ArrayList<>();

    TreemapLayout(int index, ChartExModel.Series series, SeriesData data) {
        super(index, series, data);
        root = HierarchyNode.build(data, this, false);
        squarify(root, 0, 0, 1, 1);
    }

    private void squarify(HierarchyNode parent, double x, double y, double w, double h) {
        // Nodes with a value of zero or less are dropped here and get no rectangle. remaining is
        // the sum of the kept values, and the loop ends when that is used up or the free rectangle
        // has no width or height left.
        List<HierarchyNode> items = new ArrayList<>();
        double remaining = 0;
        for (HierarchyNode child : parent.getChildren()) {
            if (child.getValue() > 0) {
                items.add(child);
                remaining += child.getValue();
            }
        }
        int i = 0;
        while (i < items.size() && remaining > 0 && w > 0 && h > 0) {
            double side = Math.min(w, h);
            // Area per unit of value in the free rectangle, which stays the same from row to row
            // because each row removes exactly its own share. For example, a unit square holding
            // values 6 and 4 gives a scale of 0.1.
            double scale = w * h / remaining;
            int end = i + 1;
            double rowSum = items.get(i).getValue();
            double worst = worst(items, i, end, rowSum, side, scale);
            // Adds items to the row while the worst aspect ratio does not get worse. In the 6 and
            // 4 example, the row [6] scores 1.67 and [6, 4] scores 2.5, so the row stops at the 6.
            while (end < items.size()) {
                double sum = rowSum + items.get(end).getValue();
                double next = worst(items, i, end + 1, sum, side, scale);
                if (next > worst) {
                    break;
                }
                worst = next;
                rowSum = sum;
                end++;
            }
            // A row's thickness is its area divided by the side it lies against, and each item's
            // length is its area divided by that thickness, so the lengths add up to side. In the
            // example the thickness is 0.6, the 6 gets a 0.6 by 1 strip, and a 0.4 by 1 area is
            // left for the 4.
            double thickness = rowSum * scale / side;
            double position = 0;
            for (int k = i; k < end; k++) {
                HierarchyNode node = items.get(k);
                double length = node.getValue() * scale / thickness;
                // When the free area is at least as wide as it is tall, the row is a vertical
                // strip at its left with items stacked downwards; otherwise it is a horizontal
                // strip along its top with items running right.
                Rect rect = w >= h ? new Rect(node, x, y + position, thickness, length)
                        : new Rect(node, x + position, y, length, thickness);
                rects.add(rect);
                // Recursing straight after adding the rect is what keeps the list in pre-order.
                squarify(node, rect.x, rect.y, rect.width, rect.height);
                position += length;
            }
            // Removes the row's strip from the free rectangle on the same axis the strip was laid
            // across.
            if (w >= h) {
                x += thickness;
                w -= thickness;
            } else {
                y += thickness;
                h -= thickness;
            }
            remaining -= rowSum;
            i = end;
        }
    }

    /** @return the worst aspect ratio of a row of items laid along a side */
    private static double worst(List<HierarchyNode> items, int from, int to, double rowSum, double side,
            double scale) {
        // An item of area a in a row of area R along side s is R/s thick and a·s/R long, so its
        // aspect is a·s²/R² or that value inverted. Taking the larger of the two gives a ratio of
        // at least 1, where 1 is a square.
        double rowArea = rowSum * scale;
        double worst = 0;
        for (int k = from; k < to; k++) {
            double area = items.get(k).getValue() * scale;
            double ratio = Math.max(side * side * area / (rowArea * rowArea), rowArea * rowArea / (side * side * area));
            worst = Math.max(worst, ratio);
        }
        return worst;
    }

    @Override
    public boolean isComputed() {
        return true;
    }

    public HierarchyNode getRoot() {
        return root;
    }

    /** @return the rectangles, each node's before its children's */
    public List<Rect> getRects() {
        return Collections.unmodifiableList(rects);
    }

    @Override
    void writeExtra(JsonWriter json) {
        // The node tree goes under "tree", then one object per rectangle goes under "rects" in
        // pre-order, keyed by the node's path joined with "/".
        json.startArray("tree");
        root.writeTo(json);
        json.endArray();
        json.startArray("rects");
        for (Rect rect : rects) {
            json.startObject(null);
            json.writeString("path", String.join("/", rect.node.getPath()));
            json.writeNumber("x", rect.x);
            json.writeNumber("y", rect.y);
            json.writeNumber("width", rect.width);
            json.writeNumber("height", rect.height);
            json.endObject();
        }
        json.endArray();
    }
}
