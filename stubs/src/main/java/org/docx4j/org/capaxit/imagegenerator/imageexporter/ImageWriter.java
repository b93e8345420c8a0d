/*
 * Stand-in for the text-on-image generator this package names, which no registry serves.
 */
package org.docx4j.org.capaxit.imagegenerator.imageexporter;

import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import org.docx4j.org.capaxit.imagegenerator.TextImage;

/**
 * Writes a text image in one picture format.
 */
public class ImageWriter {

	private final ImageType type;

	ImageWriter(ImageType type) {
		this.type = type;
	}

	public void writeImageToOutputStream(TextImage textImage, OutputStream out) throws IOException {
		if (!ImageIO.write(textImage.getBufferedImage(), type.name(), out)) {
			throw new IOException("No writer for " + type);
		}
	}
}
