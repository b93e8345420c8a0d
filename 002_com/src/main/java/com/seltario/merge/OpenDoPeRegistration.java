/*
 * Parses an XML stream into a DOM document and stores it in the caller's map, keyed by the root
 * element's namespace and local name. Any failure is rethrown as a Docx4JException with a fixed
 * message.
 */
package com.seltario.merge;

import java.io.InputStream;
import java.util.Map;

import javax.xml.namespace.QName;

import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.w3c.dom.Document;

public class OpenDoPeRegistration {
	
	private static final String failureMessage;
	
	static {
		// Each char is XORed with a key chosen by its index mod 7, so the message is built once,
		// at class load.
		char[] _src = "".toCharArray();
		final int _len = _src.length;
		for (int _i = 0; _i < _len; _i++) {
			int _key;
			switch (_i % 7) {
			case 0:
				_key = 86;
			    break;
			case 1:
				_key = 42;
			    break;
			case 2:
				_key = 120;
			    break;
			case 3:
				_key = 18;
			    break;
			case 4:
				_key = 14;
			    break;
			case 5:
				_key = 67;
			    break;
			default:
				_key = 24;
			}
			_src[_i]= (char)(_src[_i] ^ _key); 
		}
		failureMessage = new String(_src).intern();
	}

	
	public static void register(Map<QName, Document> answerDomDocs, 
				InputStream is) throws Docx4JException {	
		
		try {
			Document doc = XmlUtils.getDocumentBuilderFactory()
					.newDocumentBuilder().parse(is);
			String ns = doc.getDocumentElement().getNamespaceURI();
			String local = doc.getDocumentElement().getLocalName();
			// A later document with the same root name replaces the earlier entry.
			answerDomDocs.put(new QName(ns, local), doc);
		} catch (Exception e) {
			throw new Docx4JException(failureMessage, e);
		}
		
	}

}
