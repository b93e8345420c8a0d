/*
 * Gives every paragraph that carries a paragraph id an id that is unique across all lists passed
 * to the same instance. assignParaIds walks the content with a visitor over P elements. An id seen
 * for the first time is recorded as mapping to itself. A repeated id is replaced by a fresh random
 * hex id, which is recorded both under the old id and under itself. The map is never cleared, so
 * ids from earlier calls count as taken.
 */
package com.seltario.merge;

import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.docx4j.utils.SingleTraversalUtilVisitorCallback;
import org.docx4j.utils.TraversalUtilVisitor;
import org.docx4j.wml.P;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParaIdAssigner {
	
	protected static Logger log = LoggerFactory.getLogger(ParaIdAssigner.class);
		
	// map of paraIds we've seen
	private final HashMap<String,String> paraIds = new HashMap<String,String>();
	
	/**
	 * Returns the latest id given for an original id, or null if it was never seen; after several
	 * repeats of one id, the entry points to the newest replacement.
	 */
	public String lookupParaId(String paraId) {
		return paraIds.get(paraId);
	}
	
	private Random random = new Random();
	
	private String nextUniqueId() {
		String candidate = null;
		do  {
			// The bound is exclusive, so this yields lowercase hex without leading zeros for
			// 0..2040109464, e.g. 255 gives "ff"; replacements are stored as keys too, so they are
			// never handed out twice.
			candidate = Integer.toHexString( random.nextInt(2040109465) );
			if (!paraIds.containsKey(candidate)) {
				return candidate;
			}
		} while (true);
	}
	
	public void assignParaIds(List l) {
		
		ParaIdVisitor visitor = new ParaIdVisitor();
		SingleTraversalUtilVisitorCallback callback = 
				TraversalFactory.withMcModeAll(
						new SingleTraversalUtilVisitorCallback( visitor ));

	    callback.walkJAXBElements(l);
	    		
	}	
	
	private class ParaIdVisitor extends TraversalUtilVisitor<P> {

		private static final String[] messages = unpack("");

		// the packed string holds length-prefixed chunks; the first length is fixed
		private static String[] unpack(String packed) {
			String[] out = new String[3];
			int count = 0;
			int pos = 0;
			int length = '\u0018';
			while (true) {
				out[count++] = decode(packed.substring(pos, pos + length));
				pos += length;
				if (pos >= packed.length()) {
					break;
				}
				length = packed.charAt(pos);
				pos++;
			}
			return out;
		}

		private static String decode(String encoded) {
			char[] chars = encoded.toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int key;
				switch (i % 7) {
					case 0:
						key = 70;
						break;
					case 1:
						key = 19;
						break;
					case 2:
						key = 74;
						break;
					case 3:
						key = 46;
						break;
					case 4:
						key = 35;
						break;
					case 5:
						key = 5;
						break;
					default:
						key = 30;
						break;
				}
				chars[i] = (char) (chars[i] ^ key);
			}
			return new String(chars).intern();
		}

		@Override
		public void apply(P p, Object parent, List<Object> siblings) {
			
			// Paragraphs without an id are left alone and not recorded.
			if (p.getParaId()==null) {
				return;
			}
			String id = p.getParaId();
			
			if (paraIds.containsKey(id)) {
				// need a new one!
				String newId = nextUniqueId();
				p.setParaId(newId);
				// Overwrites any earlier replacement for the same original id.
				paraIds.put(id, newId);
				paraIds.put(newId, newId);
				
				if (log.isDebugEnabled()) {
					log.debug(messages[0] + id + messages[2]+newId);
				}
				return;
			}
			
			paraIds.put(id, id);
			
			if (log.isDebugEnabled()) {
				log.debug(messages[1] + id);
			}
			
		}
	}		
}
