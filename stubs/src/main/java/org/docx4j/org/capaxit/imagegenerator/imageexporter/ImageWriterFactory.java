/*
 * Stand-in for the text-on-image generator this package names, which no registry serves.
 */
package org.docx4j.org.capaxit.imagegenerator.imageexporter;

/**
 * Gives the writer for a picture format.
 */
public final class ImageWriterFactory {

	private ImageWriterFactory() {
	}

	public static ImageWriter getImageWriter(ImageType type) {
		return new ImageWriter(type);
	}
}
