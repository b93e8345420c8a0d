/*
 * Stand-in for the text-on-image generator this package names, which no registry serves.
 */
package org.docx4j.org.capaxit.imagegenerator;

import java.awt.Image;
import java.awt.image.BufferedImage;

/**
 * An image that pictures and lines of text are written on.
 */
public interface TextImage {

	/** Draws a picture with its top left corner at x, y. */
	TextImage write(Image image, int x, int y);

	/** Sets how the following lines of text are placed across the image. */
	TextImage setTextAligment(Alignment alignment);

	/** Writes a line of text with its top at y. */
	TextImage write(String text, int y);

	/** @return the image written so far */
	BufferedImage getBufferedImage();
}
