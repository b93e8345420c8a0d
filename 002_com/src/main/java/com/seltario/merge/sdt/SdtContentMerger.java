/*
 * Rewrites a docx4j document body in place: each tagged content control is replaced by the content
 * of the control whose alias key matches its tag id, and that supplying control is then removed.
 * replaceSdtContent first walks the body with SdtCollector. The collector records each tagged
 * SdtBlock together with the parent it was found under, and keeps an ordered list of tag ids and
 * SectPr objects; the body's own SectPr is appended last. The method then walks that list,
 * splicing content into the target parent and deleting the source block, and uses
 * getContentAccessor when a parent is itself an SdtBlock. The collection pass must finish before
 * any list is edited, because the edits work by index.
 */
package com.seltario.merge.sdt;

import com.seltario.merge.TraversalFactory;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.model.sdt.QueryString;
import org.docx4j.wml.Body;
import org.docx4j.wml.ContentAccessor;
import org.docx4j.wml.Document;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.SdtBlock;
import org.docx4j.wml.SdtContent;
import org.docx4j.wml.SectPr;
import org.docx4j.wml.Tag;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SdtContentMerger {
	
	protected static Logger log = LoggerFactory.getLogger(SdtContentMerger.class);
		
	public static boolean modified;

	// Packed string table, decoded when the class loads.
	private static final String[] STRINGS = new String[38];

	static {
		int[] key = {112, 81, 33, 107, 115, 37, 78};
		// The first call fills the array from index 0 and returns the next free index, so the
		// second table continues from there in the same array.
		int next = decodeStrings("", 0x13, key, STRINGS, 0);
		decodeStrings("", 0x29, key, STRINGS, next);
	}

	/**
	 * Decodes a packed string table into out, starting at index next.
	 * Each entry is XOR-ed with the key and followed by the length of
	 * the next entry; the length of the first entry is passed in.
	 * @return the index after the last decoded entry
	 */
	private static int decodeStrings(String packed, int firstLength, int[] key, String[] out, int next) {
		int length = firstLength;
		int pos = 0;
		while (true) {
			// Each entry is the substring of the current length starting at pos.
			char[] chars = packed.substring(pos, pos + length).toCharArray();
			for (int k = 0; k < chars.length; k++) {
				// k counts within the entry, so the key restarts for every entry; with this
				// seven-value key, the eighth char of an entry uses key[0] again.
				chars[k] ^= key[k % key.length];
			}
			out[next++] = new String(chars).intern();
			pos += length;
			if (pos >= packed.length()) {
				return next;
			}
			// The char right after an entry gives the next entry's length, so pos moves one
			// further to skip it.
			length = packed.charAt(pos);
			pos++;
		}
	}

	/**
	 * Collects the tagged SdtBlocks of a document (by tag and by alias key)
	 * together with their parents, and the order of the tags and sectPrs.
	 */
	static class SdtCollector extends TraversalUtil.CallbackImpl {
		
		/**
		 * Set by walkJAXBElements just before each apply call, so apply records the container the
		 * current node sits in.
		 */
		Object parent;
		
		Map<String, SdtLocation> byAlias;
		Map<String, SdtLocation> byTag;

		/**
		 * Filled by the same decodeStrings scheme as STRINGS, with its own key.
		 */
		private static final String[] QUERY_KEYS = new String[4];

		static {
			int[] key = {105, 58, 17, 23, 72, 116, 62};
			int next = decodeStrings("", 0x19, key, QUERY_KEYS, 0);
			decodeStrings("", 0x16, key, QUERY_KEYS, next);
		}
		
    	static class SdtLocation {
    		SdtBlock block;
    		Object parent;
    		
    		SdtLocation(SdtBlock block, Object parent) {
    			this.block = block; 
    			this.parent = parent;
    		}
    	}
		
		// Where to place SdtBlock after change; this can't happen
		// while we're traversing it.
		// So capture the order SdtBlocks are found. The elements
		// are Strings (tag ids) or SectPr objects.
		List<Object> orderedKeys;
		
		/**
		 * All three collections start empty; a document with no tagged blocks leaves them empty
		 * and replaceSdtContent does nothing but handle the body sectPr.
		 */
		SdtCollector() {
			byAlias = new HashMap<String, SdtLocation>();
			byTag = new HashMap<String, SdtLocation>();
			orderedKeys = new ArrayList<Object>();
		}		
		
		/**
		 * Always returns null; results go only into the maps and orderedKeys.
		 */
		public List<Object> apply(Object o) {
			
			if ( o instanceof SdtBlock && ((SdtBlock)o).getSdtPr()!=null ) {

				if ( ((SdtBlock)o).getSdtPr().getTag()!=null ) {
					Tag tag = ((SdtBlock)o).getSdtPr().getTag();
			    QueryString qryString = new QueryString();  
			    // The tag value is parsed as a query string, so one tag can carry both the id
			    // entry and the alias entry.
			    Map<String, String> parameters = qryString.parseQueryString(tag.getVal(), true); 
			    // The presence check uses one key but the id is read under another. A repeated id
			    // overwrites its byTag entry yet is added to orderedKeys again.
			    if (parameters.containsKey(QUERY_KEYS[0])) {
						String id = parameters.get(QUERY_KEYS[1]);
						byTag.put(id, new SdtLocation((SdtBlock)o, parent));	
						orderedKeys.add(id);
			    }
			    // A block can be both a target (byTag) and a source (byAlias) if its tag carries
			    // both entries.
			    if ( parameters.containsKey(QUERY_KEYS[2])) {
			    	byAlias.put(parameters.get(QUERY_KEYS[3]), new SdtLocation((SdtBlock)o, parent));
			    }
			    
				}
			}
			
			// Collect sectPr - make them preceding paragraphs.
			if (o instanceof P ) {
				
				if (( (P)o).getPPr() ==null) {
					return null;
				}
				
				// Recording sectPrs in document order between tag ids lets findSectPr find the
				// section that follows a given tag.
				if ( ( (P)o).getPPr().getSectPr()!=null ) {
					
					// We will add a P.
					orderedKeys.add(((P)o).getPPr().getSectPr());
				}
				
			}
			
			return null;
		}
		
		@Override
		public void walkJAXBElements(Object parent) {

			List children = getChildren(parent);
			if (children != null) {
				for (Object o : children) {
					// Children are unwrapped so the instanceof checks in apply see the real node,
					// while parent stays the unwrapped container passed in.
					o = XmlUtils.unwrap(o);
					
					// Apply processor
					this.parent = parent;
					apply(o);

					if (this.shouldTraverse(o)) {
						walkJAXBElements(o);
					}

				}
			}
		}
		
	}

	
	/**
	 * Support a ContentAccessor on a List, so that we can deal with
	 * it the same way as a real ContentAccessor 
	 *
	 */
	static class ContentList implements ContentAccessor {

		/**
		 * Edits through getContent go straight to the list passed in, so callers can treat a raw
		 * list like any ContentAccessor.
		 */
		ContentList(List content) {
			this.content = content;
		}
		List content;
		public List<Object> getContent() {
			return content;
		}
		
	}
	
	/**
	 * Returns the first SectPr at or after start. For example, with [idA, sectPr1, idB,
	 * bodySectPr], start 0 gives sectPr1 and start 2 gives bodySectPr.
	 */
	private static SectPr findSectPr(List<Object> orderedKeys, int start) {
		for (int j=start; j<orderedKeys.size(); j++ ) {
			
			Object next = orderedKeys.get(j);
			
			if ( next instanceof SectPr ) {
				return (SectPr)next;
			}
		}
		return null;
		
	}
	
	public static void replaceSdtContent(Document outputDoc) {

		// 1. Traverse the outputDoc,
		//   * collecting the SdtBlocks (by alias and by tag)
		//   * storing the tags and sectPrs in order;
		//   we'll need this for positioning the content later
		
		Body outputBody = outputDoc.getBody();
		
    	SdtCollector collector = new SdtCollector();
		TraversalFactory.newTraversal(outputBody.getContent(), collector);

		// 2. For each SdtBlock collected ..
		log.info(STRINGS[29] + collector.byTag.keySet().size()
				+ STRINGS[17]);
		
		// Added after the traversal so the body's section properties come last and close the final
		// section for findSectPr.
		if (outputBody.getSectPr() != null) {
			collector.orderedKeys.add(outputBody.getSectPr());
		}
		
		// Starting at -1 and incrementing at the top of the loop keeps i equal to the key's index,
		// even on paths that continue early.
		int i=-1;
		for (Object orderedKey : collector.orderedKeys) {				

			i++;
			
			if (orderedKey instanceof SectPr) {
				continue;
			}
	
			// .. get the SdtBlock supplying the content
			String key = (String)orderedKey;
			// The source is found by looking up the tag id in the alias map; a missing alias only
			// logs and skips that target.
			SdtCollector.SdtLocation inputLocation = collector.byAlias.get(key);
			if (inputLocation==null ) {
				log.error(STRINGS[33] + key);
				continue;
			}
			
			// .. get the inputDoc SdtBlock's contents
			List<Object> newContent = inputLocation.block.getSdtContent().getContent();
			log.debug(STRINGS[32] + XmlUtils.marshaltoString(inputLocation.block));
			
			if (inputLocation.block.getSdtPr() != null
					&& inputLocation.block.getSdtPr().getTag() != null
					&& inputLocation.block.getSdtPr().getTag().getVal() != null) {
				
				// For such sources, a paragraph holding the next SectPr at or after index i is
				// placed first. This is the same SectPr object, not a new one.
				if (inputLocation.block.getSdtPr().getTag().getVal().contains(STRINGS[18])) {
					
					log.debug(STRINGS[20]);

					SectPr sectPr = findSectPr(collector.orderedKeys, i);
					if (sectPr==null) {
						log.warn(STRINGS[25]);
					} else {
						log.warn(STRINGS[35]);

						P toInsert = new P();
						toInsert.setPPr(new PPr());
						toInsert.getPPr().setSectPr(sectPr);
						newContent.add(0, toInsert);
					}
						
				}
			}

			log.debug(STRINGS[13] + newContent.size() ); 
			
			// .. find its position in the outputDoc file
			SdtCollector.SdtLocation outputLocation = collector.byTag.get(key);
			log.info(STRINGS[30] + key + STRINGS[5]
					+ outputLocation.parent.getClass().getName());
			
			ContentAccessor target = null;
			if ( outputLocation.parent instanceof ContentAccessor ) {
				target = (ContentAccessor)outputLocation.parent; 
			} else if ( outputLocation.parent instanceof SdtBlock ) {
				target = getContentAccessor((SdtBlock)outputLocation.parent);					
			}
			if (target!=null ) {
				
				log.debug(STRINGS[9]); 
				
				// Replace Sdt with inputDoc block's content
				int idx = target.getContent().indexOf(outputLocation.block);
				if (idx == -1) {
					log.info(STRINGS[24]);
					int pos = 0;
					for (Object t : target.getContent()) {								
						if (XmlUtils.unwrap(t).equals(outputLocation.block)) {
							idx = pos;
							break;
						}
						pos ++;								
					}
				}
				if (idx == -1) {
					log.error(STRINGS[8]);
					// Returns at once, leaving any earlier replacements applied and any later keys
					// unprocessed.
					return;
				}
				
				log.warn(STRINGS[0] + idx);
				// Remove then insert at the same index keeps the position. For example, with idx 3
				// and two new items, they end up at 3 and 4.
				target.getContent().remove(idx);
				boolean done = target.getContent().addAll(idx, newContent);
				
				if (!done) {
					log.warn(STRINGS[26]);						
				}
				
				// Diagnostics only; the merge does not depend on this block.
				if (log.isDebugEnabled()) {
					if (newContent.size() > 0) {
						log.info(STRINGS[3] + XmlUtils.unwrap(newContent.get(0)).getClass().getName());
					}

					if (outputLocation.parent instanceof SdtBlock) {
						Object grandparent = ((SdtBlock) outputLocation.parent).getParent();
						if (grandparent != null) {
							log.info(STRINGS[14] + grandparent.getClass().getName());
							log.info(STRINGS[1] + XmlUtils.unwrap(grandparent).getClass().getName());
						}
					}
				
					// A marshalling failure is only logged through its cause, so the merge carries
					// on.
					try {
			            log.debug(STRINGS[21] + XmlUtils.marshaltoString(outputLocation.parent));
			        } catch( RuntimeException e )
			        {
			        	Throwable cause = e.getCause();
			            log.error(cause.getMessage(), cause);
			        }
				}
				
			} else {
				
				// A parent that is neither a ContentAccessor nor a resolvable SdtBlock may still
				// be a plain list, which is edited the same way.
				if ( outputLocation.parent instanceof ArrayList) {
					log.debug(STRINGS[11]);
					ArrayList parentArrayList = (ArrayList)outputLocation.parent;
					int idx = parentArrayList.indexOf(outputLocation.block);
					if (idx == -1) {
						log.info(STRINGS[36]);
						for (int j=0; j<parentArrayList.size(); j++) {								
							if (XmlUtils.unwrap(parentArrayList.get(j)).equals(outputLocation.block)) {
								idx = j;
								break;
							}
						}							
					}
					
					if (idx == -1) {
						log.error(STRINGS[4]);
						return;
					}
					log.warn(STRINGS[22] + idx);
					parentArrayList.remove(idx);
					parentArrayList.addAll(idx, newContent);
					
				} else {
					log.warn(STRINGS[6] + outputLocation.parent.getClass().getName() );
					// With an unknown parent type the source block is also left in place, because
					// continue skips the removal below.
					continue;
				}
				
			}

			// .. remove the SdtBlock which supplied the content
			log.info(STRINGS[34] + key + STRINGS[2]
					+ inputLocation.parent.getClass().getName());

			// Removal mirrors the target lookup: accessor first, then a raw list, otherwise only a
			// warning.
			ContentAccessor source = null;
			if ( inputLocation.parent instanceof ContentAccessor ) {
				source = (ContentAccessor)inputLocation.parent;
			} else if ( inputLocation.parent instanceof SdtBlock ) {
				source = getContentAccessor((SdtBlock)inputLocation.parent);
			}
			if (source!=null ) {
				
				log.debug(STRINGS[12]);
				
				int idx = source.getContent().indexOf(inputLocation.block);
				if (idx == -1) {
					log.info(STRINGS[36]);
					int pos = 0;
					for (Object t : source.getContent()) {
						if (XmlUtils.unwrap(t).equals(inputLocation.block)) {
							idx = pos;
							break;
						}
						pos ++;
					}
				}
				if (idx == -1) {
					log.error(STRINGS[4]);
					return;
				}
				log.warn(STRINGS[23] + idx);
				// Removing the supplying block means its content now exists only at the target
				// position.
				source.getContent().remove(idx);
				
			} else if ( inputLocation.parent instanceof ArrayList) {
				log.debug(STRINGS[31]);
				ArrayList parentArrayList = (ArrayList)inputLocation.parent;
				int idx = parentArrayList.indexOf(inputLocation.block);
				if (idx == -1) {
					log.info(STRINGS[36]);
					for (int j=0; j<parentArrayList.size(); j++) {
						if (XmlUtils.unwrap(parentArrayList.get(j)).equals(inputLocation.block)) {
							idx = j;
							break;
						}
					}
				}
				if (idx == -1) {
					log.error(STRINGS[4]);
					return;
				}
				log.warn(STRINGS[7] + idx);
				parentArrayList.remove(idx);
				
			} else {
				log.warn(STRINGS[28] + inputLocation.parent.getClass().getName());
			}
				
		}
						
		
		
	}
	
	/**
	 * The method is found by reflection on SdtBlock. If it returns ContentAccessor it is invoked
	 * directly. If its return type matches STRINGS[10], the list from the SdtContent method named
	 * STRINGS[19] is wrapped in a ContentList. Any other return type or any exception yields null,
	 * which callers treat as no accessor.
	 */
	private static ContentAccessor getContentAccessor(SdtBlock sdtBlock) {

		try {

			Method m = SdtBlock.class.getMethod(STRINGS[15]);
			if (m.getReturnType().equals(ContentAccessor.class)) {
				log.debug(STRINGS[27]);
				return (ContentAccessor) m.invoke(sdtBlock);
			}
			if (m.getReturnType().getName().equals(STRINGS[10])) {
				log.debug(STRINGS[16]);
				
				SdtContent sdtContent = sdtBlock.getSdtContent();
				List<?> sdtContentList = (List<?>) sdtContent.getClass()
						.getMethod(STRINGS[19]).invoke(sdtContent);

				return new ContentList(sdtContentList);
			}
			log.error(STRINGS[37] + m.getReturnType().getName(), new Throwable());
			return null;

		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return null;
		}

	}


}
