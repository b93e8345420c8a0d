/*
 * Lays out one series as a sunburst: it builds a hierarchy from the series data, then splits 360
 * degrees recursively so that each node's arc is proportional to its share of its parent's value.
 * Each depth gets its own ring, so ring radii follow from the tree height. The arcs are computed
 * once in the constructor, kept in pre-order, and later written out by writeExtra as a JSON array.
 */
package com.seltario.chartex.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.docx4j.model.chart.ChartExModel;

public final class SunburstLayout extends SeriesLayout {
	private final HierarchyNode root;
	private final int levels;
	private final List<Arc> arcs = new ArrayList<>();
	private static final String[] STRINGS;

	// Builds the string table from two blocks of length-prefixed, XOR-encoded segments.
	static {
		String[] table = new String[10];
		int count = 0;
		String data = "";
		int length = data.length();
		int segmentLength = 5;
		int pos = -1;
		boolean secondBlock = false;
		while (true) {
			pos++;
			table[count++] = decode(data.substring(pos, pos + segmentLength));
			pos += segmentLength;
			if (pos < length) {
				segmentLength = data.charAt(pos);
				continue;
			}
			if (secondBlock) {
				break;
			}
			secondBlock = true;
			data = "";
			length = data.length();
			segmentLength = 10;
			pos = -1;
		}
		STRINGS = table;
	}

	private static String decode(String segment) {
		char[] chars = segment.toCharArray();
		int pos = 0;
		do {
			int key;
			switch (pos % 7) {
			case 0:
				key = 35;
				break;
			case 1:
				key = 33;
				break;
			case 2:
				key = 16;
				break;
			case 3:
				key = 124;
				break;
			case 4:
				key = 43;
				break;
			case 5:
				key = 76;
				break;
			default:
				key = 51;
				break;
			}
			chars[pos] = (char) (chars[pos] ^ key);
			pos++;
		} while (pos < chars.length);
		return new String(chars).intern();
	}

	SunburstLayout(int index, ChartExModel.Series series, SeriesData data) {
		super(index, series, data);
		root = HierarchyNode.build(data, this, true);
		// Height sets the ring count; each ring is 1/(levels+1) of the radius thick.
		levels = root.getHeight();
		layoutArcs(root, 0.0, 360.0);
	}

	/**
	 * Only children receive arcs, so the node passed in from the constructor draws nothing itself.
	 * A node with non-positive value and its whole subtree are skipped.
	 */
	private void layoutArcs(HierarchyNode node, double start, double sweep) {
		double cursor = start;
		if (node.getValue() <= 0) {
			return;
		}

		// The parent's own value is reserved at the start of its span before the children. For
		// example, a parent valued 10 with own value 2 over 360 degrees moves the cursor 72
		// degrees, and a child valued 5 then covers 180 degrees from 72 to 252. A negative own
		// value reserves nothing.
		cursor += sweep * Math.max(0.0, node.getOwnValue()) / node.getValue();
		for (HierarchyNode child : node.getChildren()) {
			if (child.getValue() <= 0) {
				continue;
			}
			double childSweep = sweep * child.getValue() / node.getValue();
			// Each arc is added before recursing, which keeps the list in pre-order. With levels
			// 2, a depth-1 child spans radii 1/3 to 2/3.
			arcs.add(new Arc(child, cursor, childSweep,
					(double) child.getDepth() / (levels + 1),
					(double) (child.getDepth() + 1) / (levels + 1)));
			layoutArcs(child, cursor, childSweep);
			cursor += childSweep;
		}
	}

	@Override
	public boolean isComputed() {
		return true;
	}

	public HierarchyNode getRoot() {
		return root;
	}

	public int getLevels() {
		return levels;
	}

	/**
	 * Read-only view of the live list.
	 */
	public List<Arc> getArcs() {
		return Collections.unmodifiableList(arcs);
	}

	@Override
	void writeExtra(JsonWriter json) {
		json.writeDouble(STRINGS[4], levels);
		json.startArray(STRINGS[6]);
		for (Arc arc : arcs) {
			json.startObject(null);
			json.writeString(STRINGS[2], String.join(STRINGS[5], arc.node.getPath()));
			json.writeDouble(STRINGS[3], arc.node.getValue());
			json.writeDouble(STRINGS[8], arc.node.getColorIndex());
			json.writeDouble(STRINGS[7], round(arc.start));
			json.writeDouble(STRINGS[0], round(arc.sweep));
			json.writeDouble(STRINGS[1], round(arc.inner));
			json.writeDouble(STRINGS[9], round(arc.outer));
			json.endObject();
		}
		json.endArray();
	}

	/**
	 * Rounds to nine decimal places.
	 */
	private static double round(double value) {
		return Math.rint(value * 1_000_000_000.0) / 1_000_000_000.0;
	}

	/**
	 * One immutable ring segment: start and sweep are in degrees, and inner and outer are
	 * fractions of the full radius.
	 */
	public static final class Arc {
		private final HierarchyNode node;
		private final double start;
		private final double sweep;
		private final double inner;
		private final double outer;

		Arc(HierarchyNode node, double start, double sweep, double inner, double outer) {
			this.node = node;
			this.start = start;
			this.sweep = sweep;
			this.inner = inner;
			this.outer = outer;
		}

		public HierarchyNode getNode() {
			return node;
		}

		public double getStart() {
			return start;
		}

		public double getSweep() {
			return sweep;
		}

		public double getInner() {
			return inner;
		}

		public double getOuter() {
			return outer;
		}
	}
}
