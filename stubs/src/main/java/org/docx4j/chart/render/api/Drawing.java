/*
 * Stand-in for the chart drawing model of docx4j's chart output, which no served docx4j has.
 * Written from the calls of this project's chartex renderer.
 */
package org.docx4j.chart.render.api;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.List;

/**
 * A chart drawn as a list of filled or stroked areas and texts, in points, that
 * can be painted on any Graphics2D.
 */
public final class Drawing {

	/** A shape with an optional fill and outline. */
	public static final class Area {
		private final Shape shape;
		private final Color fill;
		private final Color line;
		private final double width;

		/** @param role what the area shows, such as a legend entry; not kept */
		public Area(Shape shape, Color fill, Color line, double width, String role) {
			this.shape = shape;
			this.fill = fill;
			this.line = line;
			this.width = width;
		}
	}

	/** A run of text in one style, placed at its baseline and turned by an angle. */
	public static final class Text {
		private final String text;
		private final double x;
		private final double baseline;
		private final double angleDeg;
		private final TextStyle style;

		Text(String text, double x, double baseline, double angleDeg, TextStyle style) {
			this.text = text;
			this.x = x;
			this.baseline = baseline;
			this.angleDeg = angleDeg;
			this.style = style;
		}
	}

	private final double width;
	private final double height;
	private final List<Object> items = new ArrayList<>();

	/**
	 * @param width  the width of the drawing, in points
	 * @param height the height of the drawing, in points
	 */
	public Drawing(double width, double height) {
		this.width = width;
		this.height = height;
	}

	public double getWidth() {
		return width;
	}

	public double getHeight() {
		return height;
	}

	public Drawing add(Area area) {
		items.add(area);
		return this;
	}

	public Drawing add(Text text) {
		items.add(text);
		return this;
	}

	/**
	 * Paints the drawing, one point to one unit of g, with the rendering hints
	 * the caller set on g.
	 *
	 * @param withNag as the renderer passes it; this plain host draws no notice
	 *                of its own, the renderer's notice is one of the items
	 */
	public void paint(Graphics2D g, boolean withNag) {
		for (Object item : items) {
			if (item instanceof Area) {
				Area area = (Area) item;
				if (area.fill != null) {
					g.setColor(area.fill);
					g.fill(area.shape);
				}
				if (area.line != null && area.width > 0) {
					g.setColor(area.line);
					g.setStroke(new BasicStroke((float) area.width));
					g.draw(area.shape);
				}
			} else {
				Text text = (Text) item;
				AffineTransform saved = g.getTransform();
				g.translate(text.x, text.baseline);
				if (text.angleDeg != 0) {
					g.rotate(Math.toRadians(text.angleDeg));
				}
				g.setFont(text.style.getFont());
				g.setColor(text.style.getColor());
				g.drawString(text.text, 0f, 0f);
				g.setTransform(saved);
			}
		}
	}
}
