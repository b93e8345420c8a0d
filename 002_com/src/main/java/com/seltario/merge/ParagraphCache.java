/*
 * Lazily unmarshals one fixed XML string into a paragraph and returns that same shared instance on
 * every later call.
 */
package com.seltario.merge;

import jakarta.xml.bind.JAXBException;

import org.docx4j.XmlUtils;
import org.docx4j.wml.P;

public class ParagraphCache {
	
	private static final String paragraphXml = decode("");

	static P paragraph = null;
	
	public static P getParagraph() {
		if (paragraph==null) {
			try {
				// On a JAXBException the field stays null, so null is returned and parsing is
				// retried on the next call.
				paragraph = (P)XmlUtils.unmarshalString(paragraphXml);
			} catch (JAXBException e) {
				// paragraph stays null
			}
		}
		return paragraph;
	}
	
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 7) {
				case 0:
					key = 102;
					break;
				case 1:
					key = 106;
					break;
				case 2:
					key = 88;
					break;
				case 3:
					key = 106;
					break;
				case 4:
					key = 48;
					break;
				case 5:
					key = 69;
					break;
				default:
					key = 65;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
}
