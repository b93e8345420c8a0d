/*
 * Stand-in for a fill of a theme's format scheme in docx4j's model, which no served docx4j has.
 */
package org.docx4j.model.color;

/**
 * The fill a style matrix reference (a:fillRef) picks from the theme's format scheme.
 */
public final class StyleFill {

	/** What kind of fill it is. */
	public enum Kind {
		NONE, SOLID, GRADIENT, PATTERN, PICTURE, GROUP
	}

	private final Kind kind;
	private final Object fill;

	StyleFill(Kind kind, Object fill) {
		this.kind = kind;
		this.fill = fill;
	}

	public Kind getKind() {
		return kind;
	}

	/** @return the fill element of the format scheme (not a copy), or null for none */
	public Object getFill() {
		return fill;
	}
}
