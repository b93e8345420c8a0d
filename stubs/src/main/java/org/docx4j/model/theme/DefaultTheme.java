/*
 * Stand-in for docx4j's default theme setting, which no served docx4j has: the theme a
 * package without a theme part is read against.
 */
package org.docx4j.model.theme;

/**
 * The default themes, each with its theme XML resource and its major and minor Latin fonts.
 */
public enum DefaultTheme {

	/** The Office theme that docx4j's jar carries. */
	OFFICE("Office Theme", "org/docx4j/openpackaging/parts/PresentationML/theme.xml", "Calibri", "Calibri");

	private final String value;
	private final String resource;
	private final String majorLatin;
	private final String minorLatin;

	DefaultTheme(String value, String resource, String majorLatin, String minorLatin) {
		this.value = value;
		this.resource = resource;
		this.majorLatin = majorLatin;
		this.minorLatin = minorLatin;
	}

	/** @return the default theme in force */
	public static DefaultTheme getDefaultTheme() {
		return OFFICE;
	}

	/** @return the theme's name */
	public String value() {
		return value;
	}

	/** @return the classpath resource of the theme's XML */
	public String resource() {
		return resource;
	}

	public String majorLatin() {
		return majorLatin;
	}

	public String minorLatin() {
		return minorLatin;
	}
}
