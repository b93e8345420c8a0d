/*
 * Stand-in for the text-on-image generator this package names, which no registry serves.
 */
package org.docx4j.org.capaxit.imagegenerator;

/**
 * How a line of text is placed across the image.
 */
public enum Alignment {
	LEFT, CENTER
}
