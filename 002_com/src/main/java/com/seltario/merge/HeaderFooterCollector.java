/*
 * Walks a docx4j content tree and gathers the header and footer references it reaches into two
 * lists, in the order they are visited. getChildren steers the walk: a paragraph exposes only the
 * section properties inside its paragraph properties, section properties expose their
 * header/footer reference list, and content controls and the body expose their content, so apply
 * meets the references as children of a SectPr. Other types fall back to reflection. Results stay
 * in the package-visible headers and footers fields.
 */
package com.seltario.merge;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.docx4j.TraversalUtil;
import org.docx4j.wml.Body;
import org.docx4j.wml.FooterReference;
import org.docx4j.wml.HeaderReference;
import org.docx4j.wml.P;
import org.docx4j.wml.SdtBlock;
import org.docx4j.wml.SdtContentBlock;
import org.docx4j.wml.SdtRun;
import org.docx4j.wml.SectPr;
import org.docx4j.wml.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects the header and footer references of the section properties.
 */
public class HeaderFooterCollector extends TraversalUtil.CallbackImpl {

	/**
	 * Assigned at the end of the static initializer, so it is set before any instance method can
	 * log.
	 */
	protected static Logger log;
	
	public HeaderFooterCollector() {
	}	

    /**
     * Appended to by apply and never cleared, so walking twice with one instance accumulates
     * duplicates.
     */
    List<HeaderReference> headers = new ArrayList<HeaderReference>();
    
    List<FooterReference> footers = new ArrayList<FooterReference>();

	private static final String[] strings;

	// Decodes the string table and sets up the logger.
	static {
		// Each chunk's length is read from the character just after the previous chunk, its
		// characters are XORed with a key that cycles every seven positions, and the interned text
		// is stored; once the position passes the end, the table and the logger are published.
		String[] decoded = new String[2];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char chunkLength = '\u0015';
		int position = -1;
		outer: while (true) {
			position++;
			char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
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
				if (state == 0) {
					char[] target = buffer;
					int targetIndex = charIndex;
					while (true) {
						char current = target[targetIndex];
						int key;
						switch (charIndex % 7) {
							case 0:
								key = 26;
								break;
							case 1:
								key = 43;
								break;
							case 2:
								key = 3;
								break;
							case 3:
								key = 102;
								break;
							case 4:
								key = 3;
								break;
							case 5:
								key = 80;
								break;
							default:
								key = 122;
								break;
						}
						target[targetIndex] = (char) (current ^ key);
						charIndex++;
						if (limit != 0) {
							break;
						}
						target = buffer;
						targetIndex = limit;
					}
					state = 1;
					continue;
				}
				if (limit <= charIndex) {
					String value = new String(buffer).intern();
					decoded[count++] = value;
					if ((position += chunkLength) < encodedLength) {
						chunkLength = encoded.charAt(position);
						break;
					}
					strings = decoded;
					log = LoggerFactory.getLogger(HeaderFooterCollector.class);
					break outer;
				}
				state = 0;
			}
		}
	}
    
    /**
     * Any object other than a header or footer reference is ignored, and null is returned in every
     * case.
     */
    public List<Object> apply(Object o) {
    	
    	if (o instanceof HeaderReference) {    		
    		headers.add((HeaderReference)o);    		
    	} else if (o instanceof FooterReference) {
    		footers.add((FooterReference)o);
    	}
    	
		return null;
    }
    
    

    /**
     * Return a List of the child objects of o, or null.
     */
    @Override
    public List<Object> getChildren(Object o) {
        
        if (o instanceof Text) {
        	return null;
        } else if (o instanceof List) {
        	return (List)o;
        } else if (o instanceof P) {        	
        	
        	P p = (P)o;
        	// Returning null here means runs inside the paragraph are never walked, so only a
        	// sectPr directly under pPr is reached.
        	if (p.getPPr()==null || p.getPPr().getSectPr()==null) {
        		return null;
        	}
        	// The SectPr is wrapped in a fresh list so the walk visits it and then asks for its
        	// own children.
        	List<Object> result = new ArrayList<Object>();
        	result.add( p.getPPr().getSectPr() );  
        	return result; 
        		// only handle the case where sectPr is an immediate child
        		// of p/pPr
        	
        } else if (o instanceof SectPr) {
        	List<Object> result = new ArrayList<Object>();
        	// Copied into a new list, so changes to the result do not alter the SectPr.
        	result.addAll( ((SectPr)o).getEGHdrFtrReferences() );  
        	return result; 
        	
        } else if (o instanceof SdtBlock) {        	
            return ((SdtBlock) o).getSdtContent().getContent();
        } else if (o instanceof SdtContentBlock) {        	
	        return ((SdtContentBlock) o).getContent();
	    } else if (o instanceof SdtRun) {
	    	return ((SdtRun) o).getSdtContent().getContent();
	    } else if (o instanceof Body){
    		return ((Body)o).getContent();
    	}
	    else  {
	        // fall back to the first declared method with a matching return type
	        try {
	            // Java does not fix the order of declared methods, so "first" is not stable; a
	            // match that needs arguments makes invoke throw, which ends the search here.
	            Method[] methods = o.getClass().getDeclaredMethods();			

	            for (int i = 0, len = methods.length; i < len; i++) {
	                if (methods[i].getReturnType().getName().equals(strings[1])) {
	                    return ((List) methods[i].invoke(o));			
	                }
	            }
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }

        // Reached when reflection finds no match or fails.
        log.debug(strings[0] + o.getClass().getName() );
        return null;

    }
}
