/*
 * Stand-in for docx4j's exception for styles that are based on each other in a cycle,
 * which no served docx4j has.
 */
package org.docx4j.openpackaging.exceptions;

/**
 * Thrown where a style's basedOn chain leads back to itself.
 */
public class CyclicStylesException extends Docx4JException {

	private static final long serialVersionUID = 1L;

	public CyclicStylesException(String message) {
		super(message);
	}
}
