package com.seltario.merge;

import jakarta.xml.bind.JAXBElement;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.wml.CTFtnEdnRef;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects footnote and endnote references, keyed by their id.
 */
public class FootnoteEndnoteCollector extends TraversalUtil.CallbackImpl {

	protected static Logger log;
	
	public FootnoteEndnoteCollector() {
	}	

	Map<BigInteger, CTFtnEdnRef> footnotes = new HashMap<BigInteger, CTFtnEdnRef>(); 
	Map<BigInteger, CTFtnEdnRef>  endnotes = new HashMap<BigInteger, CTFtnEdnRef>(); 

	private static final String[] strings;

	// Decodes the string table and sets up the logger.
	static {
		String[] decoded = new String[4];
		int count = 0;
		String encoded = "";
		int encodedLength = ""
				.length();
		char chunkLength = '\u000f';
		int position = -1;
		outer: while (true) {
			position++;
			String chunk = encoded.substring(position, position + chunkLength);
			int pass = -1;
			while (true) {
				int currentPass = pass;
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int charIndex = 0;
				int limit = charCount;
				char[] buffer = chars;
				int state;
				if (charCount <= 1) {
					state = 0;
				} else {
					state = 1;
				}
				while (true) {
					if (state != 0) {
						if (limit <= charIndex) {
							String value = new String(buffer).intern();
							switch (currentPass) {
								case 0:
									decoded[count++] = value;
									if ((position += chunkLength) < encodedLength) {
										chunkLength = encoded.charAt(position);
										break;
									}
									strings = decoded;
									log = LoggerFactory.getLogger(FootnoteEndnoteCollector.class);
									break outer;
								default:
									decoded[count++] = value;
									if ((position += chunkLength) < encodedLength) {
										chunkLength = encoded.charAt(position);
										continue outer;
									}
									encoded = "";
									encodedLength = ""
											.length();
									chunkLength = '\u0010';
									position = -1;
									break;
							}
							position++;
							chunk = encoded.substring(position, position + chunkLength);
							pass = 0;
							break;
						}
						state = 0;
						continue;
					}
					char[] target = buffer;
					int targetIndex = charIndex;
					while (true) {
						char current = target[targetIndex];
						int key;
						switch (charIndex % 7) {
							case 0:
								key = 84;
								break;
							case 1:
								key = 117;
								break;
							case 2:
								key = 17;
								break;
							case 3:
								key = 77;
								break;
							case 4:
								key = 33;
								break;
							case 5:
								key = 104;
								break;
							default:
								key = 25;
								break;
						}
						target[targetIndex] = (char) (current ^ key);
						charIndex++;
						if (limit != 0) {
							state = 1;
							break;
						}
						target = buffer;
						targetIndex = limit;
					}
				}
			}
		}
	}

    @Override
	public void walkJAXBElements(Object parent) {

		List children = getChildren(parent);

		if (children != null) {

			for (Object o : children) {

				Object toWalk = o;
				if (o instanceof JAXBElement ) {
					
					// note references stay wrapped, so apply can read the element name
					if ( !(XmlUtils.unwrap(o) instanceof CTFtnEdnRef))  {
						toWalk = XmlUtils.unwrap(o);
						
					}
				}

				apply(toWalk);

				if (this.shouldTraverse(toWalk)) {
					walkJAXBElements(toWalk);
				}
			}
		}
	}
	
    public List<Object> apply(Object o) {
    	if (o instanceof CTFtnEdnRef) {
    		// an unwrapped reference has no element name to classify it by
    		log.warn(strings[1]);
    		return null;
    	}    	
    	if (!(XmlUtils.unwrap(o) instanceof CTFtnEdnRef)) {
    		return null;
    	}
    		
    	CTFtnEdnRef ref = (CTFtnEdnRef)XmlUtils.unwrap(o);    		        	
    		
    	if (o instanceof JAXBElement) {
    		JAXBElement element = (JAXBElement)o;
    		if (element.getName().getLocalPart().equals(strings[3])) {
    			
    			footnotes.put(ref.getId(), ref);
    			
    		} else if (element.getName().getLocalPart().equals(strings[2])) {
        			
    			endnotes.put(ref.getId(), ref);

    		} else {
    				log.error( element.getName().getLocalPart() );
    		}
        	return null;
		} 
    	log.error(strings[0] + o.getClass().getName());
    	return null;
    }
}
