/*
 * Builds a tree from series points whose categories are label paths, then sums values upward,
 * sorts siblings, numbers the nodes and writes the tree as JSON. build walks the points in order
 * and reuses the previous point's nodes while consecutive paths share a prefix, so only adjacent
 * runs of a label merge. After the walk, computeValue totals and sorts every level, colour indexes
 * are copied down from each top-level node's insertion order, and point indexes are handed out in
 * insertion-order preorder. Unusual input is reported to the layout through addUnmeasured, using
 * names from ATTRIBUTE_NAMES.
 */
package com.seltario.chartex.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Instances are created only inside build; parent, depth and order are fixed at construction,
 * while value, colour and point index are filled in afterwards.
 */
public final class HierarchyNode {

    private final String name;
    private final HierarchyNode parent;
    private final int depth;

    // Insertion order amongst siblings.
    private final int order;
    /**
     * Stays -1 on the root, because assignPointIndexes numbers only children.
     */
    private int pointIndex = -1;
    /**
     * Holds the insertion order of the node's top-level ancestor; the root keeps 0.
     */
    private int colorIndex;
    private double value;
    /**
     * Set only on leaves; value is ownValue plus all child values once computeValue has run.
     */
    private double ownValue;
    private final List<Integer> points = new ArrayList<>();
    /**
     * Kept in insertion order until computeValue sorts it; order keeps each child's original
     * position.
     */
    private final List<HierarchyNode> children = new ArrayList<>();

    private HierarchyNode(String name, HierarchyNode parent, int order) {
        this.name = name;
        this.parent = parent;
        this.depth = (parent == null ? 0 : parent.depth + 1);
        this.order = order;
    }

    public String getName() {
        return name;
    }

    public HierarchyNode getParent() {
        return parent;
    }

    public int getDepth() {
        return depth;
    }

    public int getOrder() {
        return order;
    }

    public int getPointIndex() {
        return pointIndex;
    }

    public int getColorIndex() {
        return colorIndex;
    }

    public double getValue() {
        return value;
    }

    public double getOwnValue() {
        return ownValue;
    }

    public List<Integer> getPoints() {
        return Collections.unmodifiableList(points);
    }

    public List<HierarchyNode> getChildren() {
        return Collections.unmodifiableList(children);
    }

    public boolean isLeaf() {
        return children.isEmpty();
    }

    /**
     * Prepends names while climbing and stops before the root, so a leaf B under A gives [A, B]
     * and the root gives an empty list.
     */
    public List<String> getPath() {
        List<String> path = new ArrayList<>();
        for (HierarchyNode node = this; node != null && node.parent != null; node = node.parent) {
            path.add(0, node.name);
        }
        return path;
    }

    /**
     * A leaf has height 0, and a root whose children are all leaves has height 1.
     */
    public int getHeight() {
        int height = 0;
        for (HierarchyNode child : children) {
            height = Math.max(height, child.getHeight() + 1);
        }
        return height;
    }

    /**
     * Preorder, starting with this node, in the current children order.
     */
    public List<HierarchyNode> descendants() {
        List<HierarchyNode> out = new ArrayList<>();
        addDescendants(out);
        return out;
    }

    private void addDescendants(List<HierarchyNode> out) {
        out.add(this);
        for (HierarchyNode child : children) {
            child.addDescendants(out);
        }
    }

    static HierarchyNode build(SeriesData data, SeriesLayout layout, boolean reverseOrderOnTies) {
        HierarchyNode root = new HierarchyNode(null, null, 0);
        List<String> previousPath = null;
        List<HierarchyNode> previousNodes = new ArrayList<>();

        for (int i = 0; i < data.getPointCount(); i++) {
            Double value = data.getValue(i);
            List<String> path = new ArrayList<>(data.getCategory(i));
            // Trailing null labels are dropped, so [A, null] becomes [A]; an all-null path skips
            // the point and is reported only if it has a value.
            while (!path.isEmpty() && path.get(path.size() - 1) == null) {
                path.remove(path.size() - 1);
            }
            if (path.isEmpty()) {
                if (value != null) {
                    layout.addUnmeasured(ATTRIBUTE_NAMES[6]);
                }
                continue;
            }
            // Missing labels are taken from the previous point's path.
            for (int label = 0; label < path.size(); label++) {
                if (path.get(label) == null) {
                    path.set(label, previousPath != null && label < previousPath.size()
                            ? previousPath.get(label) : "");
                }
            }
            // Updated even for null-valued points, so they still supply labels to the next point,
            // e.g. previous [A, B] and current [null, C] give [A, C].
            previousPath = path;
            if (value == null) {
                continue;
            }
            // Zero or negative values are reported but still added to the tree.
            if (value <= 0) {
                layout.addUnmeasured(ATTRIBUTE_NAMES[2]);
            }

            List<HierarchyNode> nodes = new ArrayList<>();
            HierarchyNode current = root;
            // Interior levels reuse the previous point's node only when it has the same name under
            // the same parent. Otherwise a new node is made, so points [A,x], [B,y], [A,z] give
            // two A nodes under the root; below depth 0 such a repeated name is reported.
            for (int depth = 0; depth < path.size() - 1; depth++) {
                HierarchyNode previous = depth < previousNodes.size() ? previousNodes.get(depth) : null;
                if (previous != null && previous.parent == current && path.get(depth).equals(previous.name)) {
                    current = previous;
                } else {
                    if (depth > 0 && current.findChild(path.get(depth)) != null) {
                        layout.addUnmeasured(ATTRIBUTE_NAMES[5]);
                    }
                    HierarchyNode next = new HierarchyNode(path.get(depth), current, current.children.size());
                    current.children.add(next);
                    current = next;
                }
                nodes.add(current);
            }

            // The leaf is always new; if the previous point's node at this level has the same name
            // and already has children, the clash is reported.
            HierarchyNode previous = path.size() - 1 < previousNodes.size()
                    ? previousNodes.get(path.size() - 1) : null;
            if (previous != null && previous.parent == current && path.get(path.size() - 1).equals(previous.name)
                    && !previous.children.isEmpty()) {
                layout.addUnmeasured(ATTRIBUTE_NAMES[0]);
            }
            HierarchyNode leaf = new HierarchyNode(path.get(path.size() - 1), current, current.children.size());
            current.children.add(leaf);
            leaf.ownValue = value;
            leaf.points.add(i);
            nodes.add(leaf);
            previousNodes = nodes;
        }
        // Values must be final before sorting, and colours follow order rather than the sorted
        // position.
        root.computeValue(layout, reverseOrderOnTies);
        for (HierarchyNode child : root.children) {
            child.assignColorIndex(child.order);
        }
        // The one-element array is a counter shared across the recursion; with root children A and
        // B, A gets 0, then A's subtree, then B.
        root.assignPointIndexes(new int[] {0});
        return root;
    }

    private void assignPointIndexes(int[] next) {
        List<HierarchyNode> sortedChildren = new ArrayList<>(children);
        // Sorting a copy by order numbers nodes in insertion order without undoing the value sort.
        sortedChildren.sort(Comparator.comparingInt(child -> child.order));
        for (HierarchyNode child : sortedChildren) {
            child.pointIndex = next[0]++;
            child.assignPointIndexes(next);
        }
    }

    /**
     * Returns the first match only; path labels are non-null here because build fills gaps with
     * previous labels or "".
     */
    private HierarchyNode findChild(String name) {
        for (HierarchyNode child : children) {
            if (name.equals(child.name)) {
                return child;
            }
        }
        return null;
    }

    /**
     * Post-order, so each child's total is complete before this level is sorted; children worth 3
     * and 5 end up as 5 then 3.
     */
    private void computeValue(SeriesLayout layout, boolean reverseOrderOnTies) {
        value = ownValue;
        for (HierarchyNode child : children) {
            child.computeValue(layout, reverseOrderOnTies);
            value += child.value;
        }
        children.sort(reverseOrderOnTies ? VALUE_THEN_REVERSE_ORDER : VALUE_THEN_ORDER);
    }

    private void assignColorIndex(int index) {
        colorIndex = index;
        for (HierarchyNode child : children) {
            child.assignColorIndex(index);
        }
    }

    private static final Comparator<HierarchyNode> VALUE_THEN_ORDER = (left, right) -> {
        // Right before left gives descending value; equal values fall back to insertion order,
        // ascending here and reversed in the other comparator.
        int byValue = Double.compare(right.value, left.value);
        return byValue != 0 ? byValue : Integer.compare(left.order, right.order);
    };

    private static final Comparator<HierarchyNode> VALUE_THEN_REVERSE_ORDER = (left, right) -> {
        int byValue = Double.compare(right.value, left.value);
        return byValue != 0 ? byValue : Integer.compare(right.order, left.order);
    };

    private static final String[] ATTRIBUTE_NAMES = deobfuscate("", "");

    // Each packed string is a run of chunks: the first chunk has a fixed length,
    // every later chunk is preceded by a char holding its length.
    private static String[] deobfuscate(String first, String second) {
        // Eight slots, matching the indexes 0 to 7 used elsewhere in this class.
        String[] names = new String[8];
        int index = 0;
        String value = first;
        int block = ':';
        int offset = -1;
        boolean lastPart = false;
        while (true) {
            // For the first chunk the offset goes from -1 to 0; for later chunks the increment
            // skips the length char.
            char[] buffer = value.substring(++offset, offset + block).toCharArray();
            int position = 0;
            do {
                // Each char is XORed with a key chosen by its position modulo 7.
                buffer[position] ^= (char) switch (position % 7) {
                    case 0 -> '@';
                    case 1 -> 25;
                    case 2 -> '-';
                    case 3 -> 2;
                    case 4 -> '\f';
                    case 5 -> '&';
                    default -> '&';
                };
                position++;
            } while (position < buffer.length);
            names[index++] = new String(buffer).intern();
            if ((offset += block) < value.length()) {
                block = value.charAt(offset);
                continue;
            }
            if (lastPart) {
                return names;
            }
            lastPart = true;
            value = second;
            // The second string starts over with its own fixed first-chunk length.
            block = '"';
            offset = -1;
        }
    }

    /**
     * Writes name, the total value and the colour index, with a children array only for
     * non-leaves, in sorted order; the root is written with a null name.
     */
    void writeTo(JsonWriter writer) {
        writer.startObject(null);
        writer.writeString(ATTRIBUTE_NAMES[1], name);
        writer.writeDouble(ATTRIBUTE_NAMES[3], value);
        writer.writeDouble(ATTRIBUTE_NAMES[7], colorIndex);
        if (!children.isEmpty()) {
            writer.startArray(ATTRIBUTE_NAMES[4]);
            for (HierarchyNode child : children) {
                child.writeTo(writer);
            }
            writer.endArray();
        }
        writer.endObject();
    }
}
