/*
 * Stand-in for the text-on-image generator this package names, which no registry serves.
 */
package org.docx4j.org.capaxit.imagegenerator.imageexporter;

/**
 * The picture formats a text image can be written in.
 */
public enum ImageType {
	PNG
}
