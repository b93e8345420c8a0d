/*
 * Stand-in for the text-on-image generator this package names, which no registry serves.
 */
package org.docx4j.org.capaxit.imagegenerator;

/**
 * The offset, in pixels, added to where text is written.
 */
public class Margin {

	private final int left;
	private final int top;

	public Margin(int left, int top) {
		this.left = left;
		this.top = top;
	}

	public int getLeft() {
		return left;
	}

	public int getTop() {
		return top;
	}
}
