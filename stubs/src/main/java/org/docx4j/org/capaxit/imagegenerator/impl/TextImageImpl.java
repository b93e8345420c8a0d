/*
 * Stand-in for the text-on-image generator this package names, which no registry serves.
 */
package org.docx4j.org.capaxit.imagegenerator.impl;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import org.docx4j.org.capaxit.imagegenerator.Alignment;
import org.docx4j.org.capaxit.imagegenerator.Margin;
import org.docx4j.org.capaxit.imagegenerator.TextImage;

/**
 * A text image drawn on a transparent BufferedImage in black sans-serif text.
 */
public class TextImageImpl implements TextImage {

	private final BufferedImage image;
	private final Margin margin;
	private Alignment alignment = Alignment.LEFT;

	public TextImageImpl(int width, int height, Margin margin) {
		this.image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		this.margin = margin;
	}

	@Override
	public TextImage write(Image picture, int x, int y) {
		Graphics2D g = image.createGraphics();
		try {
			g.drawImage(picture, x + margin.getLeft(), y, null);
		} finally {
			g.dispose();
		}
		return this;
	}

	@Override
	public TextImage setTextAligment(Alignment alignment) {
		this.alignment = alignment;
		return this;
	}

	@Override
	public TextImage write(String text, int y) {
		Graphics2D g = image.createGraphics();
		try {
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g.setColor(java.awt.Color.BLACK);
			g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 11));
			FontMetrics metrics = g.getFontMetrics();
			int x = margin.getLeft();
			if (alignment == Alignment.CENTER) {
				x += (image.getWidth() - metrics.stringWidth(text)) / 2;
			}
			g.drawString(text, x, y + margin.getTop() + metrics.getAscent());
		} finally {
			g.dispose();
		}
		return this;
	}

	@Override
	public BufferedImage getBufferedImage() {
		return image;
	}
}
