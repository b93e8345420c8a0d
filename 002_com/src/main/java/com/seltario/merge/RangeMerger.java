/*
 * Renumbers the range markers in a block of WordprocessingML content so that their ids cannot
 * clash with those of other merged blocks. mergeRanges runs mergeRange three times, each with its
 * own start, end and optional reference tag. Each run walks the block with a RangeCollector, pairs
 * starts, ends and comment references by their old id in MarkerEntry objects, then writes a new id
 * to each and adds any missing piece. The bookmark run also deletes the bookmarks picked out by
 * name, renames the others, and rewrites matching text and hyperlinks in the block, headers and
 * footers. Marker ids are read and written by reflection, with accessors cached in two fields that
 * must be cleared between runs.
 */
package com.seltario.merge;

import jakarta.xml.bind.JAXBElement;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.docx4j.Docx4jProperties;
import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.parts.JaxbXmlPart;
import org.docx4j.openpackaging.parts.WordprocessingML.FooterPart;
import org.docx4j.openpackaging.parts.WordprocessingML.HeaderPart;
import org.docx4j.relationships.Relationship;
import org.docx4j.wml.CTBookmark;
import org.docx4j.wml.CTMarkupRange;
import org.docx4j.wml.CTPerm;
import org.docx4j.wml.CommentRangeEnd;
import org.docx4j.wml.CommentRangeStart;
import org.docx4j.wml.ContentAccessor;
import org.docx4j.wml.ObjectFactory;
import org.docx4j.wml.P;
import org.docx4j.wml.R;
import org.docx4j.wml.RangePermissionStart;
import org.docx4j.wml.SdtElement;
import org.docx4j.wml.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gives the range markers (bookmarks, permissions, comments) of a block
 * new ids, so that they stay unique once the block is merged.
 */
public class RangeMerger {
	
	protected static Logger log = LoggerFactory
			.getLogger(RangeMerger.class);
	
	/**
	 * Id accessors cached from the first start and first end marker met in a run and reused for
	 * every later marker of that run. They only fit one marker class, so they must be nulled
	 * before a run over another kind.
	 */
	Method startIdGetter = null;
	Method endIdGetter = null;

	/** The part whose relationships the block's ids name at this moment: the merged document's. */
	JaxbXmlPart<?> contentPart;

	
	/**
	 * Runs the three marker kinds one after another on the same block. Only the second run gets
	 * the header and footer maps, and only the first passes a reference tag, so only that run
	 * handles comment references.
	 */
	protected void mergeRanges(BlockRange block, Map<String, HeaderPart> headers, 
			Map<String, FooterPart> footers) throws Exception {
		
		mergeRange(block, strings[13], strings[12], strings[7], null, null );
		// Clears the cached getters so that the next run looks them up again on its own marker
		// classes; a stale Method invoked on another class would fail.
		startIdGetter = null;
		endIdGetter = null;
		
		// now do headers and footers.
		mergeRange(block, strings[26], strings[0], null, headers, footers );
		startIdGetter = null;
		endIdGetter = null;
		
		mergeRange(block, strings[27], strings[8], null, null, null );					
		
	}
	
	/**
	 * Deletes every bookmark the collector set aside by name, and for each one the first collected
	 * end with the same id. The headers, footers and l parameters are not read here.
	 */
	private void removeBookmarkNodes(RangeCollector rc, List<Object> l, 
			Map<String, HeaderPart> headers, Map<String, FooterPart> footers) throws Exception {
		
		// remove the collected bookmarks, and their matching ends
		for (CTBookmark bm : rc.bookmarks) {
			
			// Old id of the bookmark, compared below with each end's id to find its partner.
			BigInteger found = bm.getId();
			try {
				
				// The parent may be a plain list, a content control (whose children sit in its
				// sdtContent) or any other ContentAccessor. A parent of none of these kinds throws
				// ClassCastException, which is logged, and the loop goes on to the ends.
				List<Object> cc = bm.getParent() instanceof List 
						? (List)(bm.getParent())
						: bm.getParent() instanceof SdtElement
							? ((SdtElement)(bm.getParent())).getSdtContent().getContent()
							: ((ContentAccessor)(bm.getParent())).getContent();

				// watch out for clones; compare to instance
				Object e = null;
				for (Object o : cc) {
					// Parent lists may hold JAXBElement wrappers rather than the bookmark itself,
					// so each item is unwrapped before comparing, and the wrapper found is what
					// gets removed.
					if (e==null && XmlUtils.unwrap(o).equals(bm)) {
						e = o;
						break;
					}
				}
				
				if (e!=null) {
					cc.remove(e);
				}
					
			} catch (ClassCastException cce) {
				 log.error(cce.getMessage(),cce);
			}
			
			// Searches the collected ends for the one that closes this bookmark.
			for (Object end : rc.ends) {
				
				if (endIdGetter==null) {
					endIdGetter = findIdGetter( end );
				}
				
				try {
					
					// readId casts the id to BigInteger. An end whose getter returns a String
					// throws ClassCastException, and the catch below compares the string forms
					// instead.
					BigInteger foundID = readId(endIdGetter, end);

					if (found.compareTo(foundID)==0) {
					
						try {
							CTMarkupRange endMarker = (CTMarkupRange)end;
							
							Object e2 = null;
							List<Object> cc2 = endMarker.getParent() instanceof List 
							? (List)(endMarker.getParent())
							: endMarker.getParent() instanceof SdtElement
								? ((SdtElement)(endMarker.getParent())).getSdtContent().getContent()
								: ((ContentAccessor)(endMarker.getParent())).getContent();
							
							for (Object o : cc2) {
								// watch out for clones; compare to instance
								if (e2==null && XmlUtils.unwrap(o).equals(endMarker)) {
										e2 = o;
										break;
								}
							} 
							
							if (e2!=null) {
								cc2.remove(e2);
							}
						} catch (ClassCastException cce) {
							 log.error(cce.getMessage(),cce);
						}
						// Also dropped from rc.ends so that mergeRange gives no new id to an end
						// that is no longer in the document. The break right after it ends the
						// for-each before it can iterate a list it has just changed.
						rc.ends.remove(end);
						break;
					}

				} catch (ClassCastException cce) {
					
						// the id is a String
						String foundID = readName(endIdGetter, end);
						
						// String path: the bookmark's numeric id is matched against the end's text
						// id by its decimal form, e.g. 12 matches "12".
						if (found.toString().equals(foundID)) {

							try {
								CTMarkupRange endMarker = (CTMarkupRange)end;						
								
								Object e2 = null;
								List<Object> cc2 = endMarker.getParent() instanceof List 
								? (List)(endMarker.getParent())
								: endMarker.getParent() instanceof SdtElement
									? ((SdtElement)(endMarker.getParent())).getSdtContent().getContent()
									: ((ContentAccessor)(endMarker.getParent())).getContent();
								
								for (Object o : cc2) {
									// watch out for clones; compare to instance
									if (e2==null && XmlUtils.unwrap(o).equals(endMarker)) {
										e2 = o;
										break;
									}
								} 
								
								if (e2!=null) {
									cc2.remove(e2);
								}
							} catch (ClassCastException cce2) {
								 log.error(cce2.getMessage(),cce2);
							}
							rc.ends.remove(end);
							break;
						}
					
				}
			}
		}
	}
	
	/**
	 * Gives the start and end markers of one kind in the block new ids,
	 * synthesizing any start, end or reference which is missing.
	 * 
	 * @param range - the block
	 * @param startTag - the start marker
	 * @param endTag - the end marker
	 * @param refTag - the reference marker, or null
	 * @throws Exception
	 */
	private void mergeRange(BlockRange range, 
			String startTag, String endTag, String refTag,	
			Map<String, HeaderPart> headers, Map<String, FooterPart> footers) throws Exception {

		// The block's top-level content. Synthesized starts are inserted at its front, and
		// synthesized ends and paragraphs are appended to its end.
		List l = range.getContents();
		
		// Walk through and find the start and end markers.
		RangeCollector rct = new RangeCollector(range.getUnderlyingPkg().getMainDocumentPart(), startTag, endTag, refTag);
		// Fills rct's elements, ends, references and bookmarks lists in document order.
		TraversalFactory.newTraversal(l, rct);
		
		List<RangeCollector> blockList = null;
		List<DocumentBuilder.HyperlinkHolder> toBeUpdated = new ArrayList<DocumentBuilder.HyperlinkHolder>();	
		
		// Bookmark run only. Header and footer markers are collected, and hyperlinks are gathered
		// per part before anything is renamed, so that updateHyperlinks can later repoint them.
		if (startTag.equals(strings[35])) { 
			blockList = collectBlocks(headers,  footers);
			
			// Hyperlink collection is governed by a docx4j property that defaults to true. When it
			// is off, toBeUpdated stays empty and no hyperlink is changed.
			boolean processHyperlinks = Docx4jProperties.getProperty(strings[6], true);

			if (processHyperlinks) {
				// find the hyperlinks which may need to be updated
				DocumentBuilder.HyperlinkHolder h;

				h = new DocumentBuilder.HyperlinkHolder(contentPart);  					
				toBeUpdated.add(h);
				TraversalFactory.newTraversal(l, h);			

				for (HeaderPart hp : headers.values() ) {
					h = new DocumentBuilder.HyperlinkHolder(hp);  					
					toBeUpdated.add(h);
					TraversalFactory.newTraversal(hp.getContent(), h);
				}
				for (FooterPart fp : footers.values() ) {
					h = new DocumentBuilder.HyperlinkHolder(fp);  					
					toBeUpdated.add(h);
					TraversalFactory.newTraversal(fp.getContent(), h);
				}
			}
			
			// Runs before the starts and ends are indexed, so the removed bookmarks and their
			// paired ends get no entries below.
			removeBookmarkNodes(rct, l, headers, footers);
			
		}
		
		// The entries, by id
		Map<Object, MarkerEntry> startRanges = new HashMap<Object, MarkerEntry>();
		// Keyed by the old id, a BigInteger or a String depending on the marker class. A start and
		// an end pair up only if their ids are equal objects of the same type.
		MarkerEntry markerEntry;
		
		
		// Deal with the starts
		int count = 0;

		for (Object sr : rct.elements) {
			
			count++;

			if (startIdGetter==null) {
        	  
				startIdGetter = findIdGetter( sr );
			}
			
			Object searchKey = null;
			try {
				BigInteger b = readId(startIdGetter, sr);
				log.debug(strings[14] + idToString(b));
				
				searchKey = b;
			} catch (ClassCastException cce) {
				// the id is a String
				log.debug(strings[1]);
				String id =readName(startIdGetter, sr);
				
				searchKey = id;
			}
			
			markerEntry = new MarkerEntry();			
			markerEntry.startNode = sr;			
			markerEntry.value = searchKey;			
			if (sr instanceof CommentRangeStart) {
				// Comment markers keep their old numeric id as the new one. Every other marker
				// gets 100000 × block number + counter. For example, the second start in block 3
				// gets 300002, which stays clear of other blocks while a block holds fewer than
				// 100000 markers.
				markerEntry.position = ((BigInteger)searchKey).longValue();
			} else {
				markerEntry.position = 100000*range.number + count;
			}
			// Two starts with the same id: the later one replaces the earlier entry, so only the
			// later start gets a new id.
			if (startRanges.containsKey(searchKey)) {
				log.warn(strings[32] + idToString(searchKey));
			}
			startRanges.put(searchKey, markerEntry);
		}
		
		// Deal with the ends
		for (Object er : rct.ends) {
			
			if (endIdGetter==null) {

				endIdGetter = findIdGetter( er );
			}
			
			Object id;
			try {
				id = readId(endIdGetter, er);
			} catch (ClassCastException cce) {
				// the id is a String
				id = readName(endIdGetter, er);
			}
			
			markerEntry = startRanges.get(id);
			
			// An end with no start in this block gets its own entry with a null startNode. The
			// final loop then inserts a matching start at the front of the block.
			if (markerEntry==null) {
				
				// no start for this end, so synthesize an entry
				count++;
				log.debug(strings[24]);
				markerEntry = new MarkerEntry();	
				
				markerEntry.startNode = null;
				markerEntry.endNode = er;
				markerEntry.value = id;
				
				if ( er instanceof CommentRangeEnd ) {
					markerEntry.position = ((BigInteger)id).longValue();					
				} else {
					// Continues the same numbering as the starts. In block 2 with two starts
					// (200001, 200002), an orphan end gets 200003.
					markerEntry.position = 100000*range.number + count;
				}				
				startRanges.put(id, markerEntry);

			} else {

				// A second end with the same id replaces the first in the entry, and only the last
				// one is renumbered.
				if (markerEntry.endNode!=null) {
					
					log.warn(strings[16] + idToString(id));
				}
				markerEntry.endNode = er;
			}
		}

		if (refTag!=null) {
			
			// Deal with comment references
			for(Object o : rct.references) {
				
				// Only runs with a reference tag reach here, and each collected reference is taken
				// to be a comment reference.
				R.CommentReference crf = (R.CommentReference) o;
				BigInteger b= crf.getId();
				
				markerEntry = startRanges.get(b);
				// A reference with no start or end becomes an entry of its own, keeping its old id
				// as its position.
				if (markerEntry==null) {
					count++;
					
					log.debug(strings[25]);
					markerEntry = new MarkerEntry();	
					markerEntry.startNode = null;
					markerEntry.endNode = null;
					
					if (markerEntry.commentRef!=null) {
						log.warn(strings[37] + idToString(b));
					}
					markerEntry.commentRef = crf;
					markerEntry.value = b;
					markerEntry.position = b.longValue();
					
					startRanges.put(b, markerEntry);
					
				} else {
					if (markerEntry.commentRef!=null) {
						log.warn(strings[20] + idToString(b));
					}
					markerEntry.commentRef = crf;
				}
			}			
		}

		// Now set the new ids, adding whatever is missing
		for (MarkerEntry me : startRanges.values()) {
			
			if (me.startNode==null) {
				
				log.debug(strings[36] + startTag );
				
				if( startTag.equals( strings[21]) ) {
					RangePermissionStart rpms = Context.getWmlObjectFactory().createRangePermissionStart();
					// Permission ids are strings, so this start is built directly with the decimal
					// text of the position; createElement only converts a Long to a BigInteger.
					rpms.setId(me.position + "");
					l.add(0, (Context.getWmlObjectFactory().createBodyPermStart(rpms))	);
				} else if( startTag.equals( strings[35]) ) {
					Object start = createElement(startTag, me.position);
					l.add(0, start);
					if (start instanceof CTBookmark) {
						// A synthesized bookmark is named from the block number, a fixed separator
						// from the table and its position, so that the name is unique across
						// blocks.
						String newName = range.number + strings[44] + me.position;
						((CTBookmark)start).setName(newName);
						log.info(strings[22] + newName);
					}
				} else {
					l.add(0, createElement(startTag, me.position) );												
				}
				
			} else {
				
				if( startTag.equals( strings[21]) ) {
					((RangePermissionStart)me.startNode).setId(me.position + "" );
				} else if( startTag.equals( strings[35]) ) {

					// Looked up per node rather than cached, unlike the getters.
					Method idSetter = findIdSetter( me.startNode );
					
					idSetter.invoke(me.startNode, 
							BigInteger.valueOf(me.position) );
					
					// Renaming is governed by a docx4j property that defaults to true. The new
					// name is the old one with the block number appended: "intro" in block 4
					// becomes "intro4".
					if (Docx4jProperties.getProperty(strings[15], true)) {
						// give the bookmark a unique name too
						String oldName = ((CTBookmark)me.startNode).getName();
						String newName = oldName + "" + range.number;
						((CTBookmark)me.startNode).setName(newName);

						// text referring to it...
						replaceText(rct, oldName, newName);

						// ... in the headers and footers too
						for (RangeCollector rc : blockList) {
							replaceText(rc, oldName, newName);
						}
						
						// any hyperlinks referring to it
						for (DocumentBuilder.HyperlinkHolder h : toBeUpdated) {
							if (log.isDebugEnabled()) {
								log.debug(strings[30] + oldName + strings[10] + String.valueOf(h.part.getPartName()) );
							}
							updateHyperlinks(h, oldName, newName);
						}
					}
					
				} else {
					findIdSetter( me.startNode ).invoke(me.startNode, 
							BigInteger.valueOf(me.position) );
				}
			}
			
			// A missing end is appended at the end of the block. Only the comment case records the
			// new node in endNode, because the reference step below needs its parent.
			if (me.endNode==null) {
					
				log.debug(strings[39] + endTag );
				
				if( endTag.equals( strings[29]) ) {
					CTMarkupRange mr2 = Context.getWmlObjectFactory().createCTMarkupRange();
					mr2.setId(BigInteger.valueOf(me.position) );
					JAXBElement<CTMarkupRange> jr = Context.getWmlObjectFactory().createBodyBookmarkEnd(mr2);
					l.add(jr);
					
				} else if(  endTag.equals( strings[9]) ) {
					
					CTPerm perm = Context.getWmlObjectFactory().createCTPerm();
					perm.setId(me.position + "" );
					JAXBElement<CTPerm> jr = Context.getWmlObjectFactory().createBodyPermEnd(perm);
					l.add(jr);
				
				} else {
					
					CommentRangeEnd end = (CommentRangeEnd) createElement(endTag, me.position);
					me.endNode = end;
					l.add(end);
				}
				
			} else {

				if( endTag.equals( strings[29]) ) {
					((CTMarkupRange)me.endNode).setId(BigInteger.valueOf(me.position) );
				} else {
					if( endTag.equals( strings[9]) ) {
						((CTPerm)me.endNode).setId(me.position + "" );
					} else {				
						((CommentRangeEnd)me.endNode).setId(BigInteger.valueOf(me.position) );
					}
				}				
			}
			
			// Comment run only: every entry must have a reference, so one is built in a new run
			// carrying the entry's position.
			if (refTag!=null && me.commentRef==null) {
				R r = Context.getWmlObjectFactory().createR();
				R.CommentReference crf = Context.getWmlObjectFactory().createRCommentReference();
				crf.setId(BigInteger.valueOf(me.position) );
				r.getContent().add(crf);
				if (log.isDebugEnabled()) {
					log.debug(strings[33] + XmlUtils.marshaltoString(r) );
				}
				
				// Add the reference to the paragraph of the end,
				// or to a new paragraph if the end is not in a paragraph.
				Object parent = ((CommentRangeEnd)me.endNode).getParent();
				// A reference must sit in a paragraph. If the end's parent is not a P, the run is
				// wrapped in a new paragraph appended to the block.
				if (!(parent instanceof P)) {
					P p = new P();
					p.getContent().add(r);
					l.add(p);
				} else {
					((P)parent).getContent().add(r);				
				}
			}
		}

	}
	
	/**
	 * Points hyperlinks which refer to the old bookmark name at the new name.
	 *   
	 * @param holder - the hyperlinks of a part
	 * @param oldId - the old bookmark name
	 * @param newId - the new bookmark name
	 */
	private void updateHyperlinks(DocumentBuilder.HyperlinkHolder holder, String oldId, String newId) {
		// Checks every hyperlink of the part against one old name, both as an internal anchor and
		// as the target of the hyperlink's relationship in that part.
		for (Object o : holder.hyperlinks) {
			
			P.Hyperlink hl = (P.Hyperlink) o;

			if (hl.getAnchor()!=null) {
				if (hl.getAnchor().equals(oldId)) {
					hl.setAnchor(newId);
					if (log.isDebugEnabled()) {
						log.debug(strings[2] + newId );						
					}
				}
			}
			
			// A hyperlink with an r:id points through the part's relationships part, so the rename
			// is applied to the Relationship target rather than to the hyperlink.
			String relid = hl.getId();							
			if (relid!=null) {
				Relationship rel = holder.part.getRelationshipsPart().getRelationshipByID(hl.getId());
				
				if (rel.getTarget().equals("" + oldId) ) {
					
					if (log.isDebugEnabled()) {
						log.debug(strings[11] 
								+ rel.getTarget() + strings[18] + newId );						
					}				
					rel.setTarget("" + newId);									
				}
			}
		}
	}

	/**
	 * Renders a marker id for log messages. Types other than String and BigInteger are logged as
	 * errors but still printed with toString.
	 */
	private String idToString(Object id) {
		
		if (id instanceof String) {
			return (String)id;
		}
		
		if (id instanceof BigInteger) {
			return ((BigInteger)id).toString();
		}
		
		log.error(strings[43] + id.getClass().getName());
		return id.toString();
	}

	/**
	 * Replaces the old name with the new one in the collected texts
	 * which contain it as a separate word.
	 * 
	 * @param rc
	 * @param oldName
	 * @param newName
	 */
	protected static void replaceText(RangeCollector rc, String oldName, String newName) {
		
		// Each reference is cast to Text, so this only fits collectors whose references list holds
		// Text nodes.
		for(Object o : rc.references) {
			
			String currentValue = ((Text)o).getValue();
			
			boolean replace = false;
			
			// A text is changed only if it contains a fixed marker from the table and has the old
			// name with a space on each side. When both hold, every occurrence of the old name in
			// that text is replaced.
			if (currentValue.contains(strings[3]) ) {
				
				replace = currentValue.contains( " " + oldName + " " );
			}
			
			if (replace) {						
	    		    ((Text)o).setValue(
	    		    		currentValue.replace(oldName, newName)
	    		            );
			}
		}
	}	
	
	/*
	 * Reflection helpers for the id accessors of the markers.
	 */
	
	private static Method findIdGetter(Object o) throws Exception {
				
		// Takes the first public method with the fixed name, inherited ones included. If there is
		// none it logs and returns null, and readId and readName then return null.
		for (Method m : o.getClass().getMethods() ) {
		
			if (m.getName().equals(strings[4])) {
				return m;
			}
		}
		
		log.error(strings[34] + o.getClass().getName() );
		return null;
	}

	
	/**
	 * Same search as findIdGetter, for the setter name.
	 */
	private static Method findIdSetter(Object o) throws Exception {		
		
		for (Method m : o.getClass().getMethods() ) {
			if (m.getName().equals(strings[5])) {
				return m;
			}
		}
		log.error(strings[42] + o.getClass().getName() );
		return null;
	}

	private static BigInteger readId(Method m, Object o) throws Exception{
		
		if (m==null) return null;
		// The cast throws ClassCastException when the getter returns a String. Callers catch it
		// and call readName, so the id type is found per marker rather than declared.
		return (BigInteger)m.invoke(o);
	}
	private static String readName(Method m, Object o) throws Exception{
		
		if (m==null) return null;
		return (String)m.invoke(o);
	}
	
	
	/**
	 * Builds a new marker through the no-argument ObjectFactory method named by a fixed prefix
	 * plus the tag, then sets its id through the marker's setter.
	 */
	private static Object createElement(String tag, Object id) throws Exception {

		Object newNode = null;
		ObjectFactory factory = Context.getWmlObjectFactory();
		log.debug(strings[31] + tag);
		Method factoryMethod = factory.getClass().getDeclaredMethod(strings[28] + tag);
		newNode = factoryMethod.invoke(factory);

		Method idSetter = findIdSetter( newNode);
		if (idSetter==null) {
			
			log.error(strings[23] + newNode.getClass().getName() );
			
		} else {
			
			log.debug(strings[41] + newNode.getClass().getName() );
		}
		
		// The setter's own parameter type decides the conversion. Callers pass a long position
		// boxed to Long, which becomes a BigInteger for numeric ids.
		Class<?> type = idSetter.getParameterTypes()[0];
		
		idSetter.invoke(newNode, convertValue(id, type));
		return newNode;
		
	}
	
	/**
	 * Convert the passed value to <type>
	 * @param v
	 * @param type
	 * @throws Docx4JException
	 */
	private static Object convertValue(Object v, Class<?> type) throws Docx4JException {
		
		// Passes v through when the type already fits. Otherwise only Long to BigInteger is
		// converted, e.g. 300002L becomes BigInteger 300002. Any other pair, such as Long to
		// String, throws Docx4JException.
		if (type.isAssignableFrom(v.getClass())) {
			return v;
		}
		
		if (type==BigInteger.class && v instanceof Long) {
			return BigInteger.valueOf( (Long)v);
		}

		throw new Docx4JException(strings[17] + v.getClass().getName() + strings[38] + type.getName() );
	}

	/**
	 * One marker after pairing. startNode, endNode and commentRef stay null for parts absent from
	 * the block until the final loop creates them; value is the old id and position is the new
	 * one.
	 */
	private static class MarkerEntry {
		
		Object startNode;
		Object endNode;
				
		Object value;		
		long position;
		
		R.CommentReference commentRef;
		
	}
	
	/**
	 * Traversal callback that sorts nodes into starts, ends, references and bookmarks to delete by
	 * their exact runtime class name, so subclasses do not match.
	 */
	static class RangeCollector extends  TraversalUtil.CallbackImpl {  
					
		/**
		 * Starts to renumber, in document order.
		 */
		List<Object> elements = new ArrayList<Object>();
		List<Object> ends = new ArrayList<Object>();
		List<Object> references = new ArrayList<Object>();
		/**
		 * Bookmarks whose name equals a fixed table entry. They are kept out of elements and later
		 * deleted by removeBookmarkNodes.
		 */
		List<CTBookmark> bookmarks = new ArrayList<CTBookmark>();
		
		JaxbXmlPart part;
		
		String startClassName;
		String endClassName;
		String refClassName;
		
		/**
		 * Name table private to the collector, built once in the static block below.
		 */
		private static final String[] strings;
		static {
			// Builds the table by cutting each data string into chunks. The first chunk length is
			// fixed, and each later length is the character right after the previous chunk. Every
			// character is XORed with a key that cycles through seven values by its position in
			// the chunk, and each result is interned into the next slot. A second data string with
			// its own first length is then read the same way before the loop stops.
			String[] decoded = new String[6];
			int count = 0;
			String data = "";
			int length = data.length();
			int chunkLength = 15;
			int pos = -1;
			boolean lastPart = false;
			while (true) {
				pos++;
				char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
				int j = 0;
				do {
					int key;
					switch (j % 7) {
					case 0:
						key = 62;
						break;
					case 1:
						key = 73;
						break;
					case 2:
						key = 121;
						break;
					case 3:
						key = 37;
						break;
					case 4:
						key = 114;
						break;
					case 5:
						key = 67;
						break;
					default:
						key = 53;
						break;
					}
					chars[j] = (char) (chars[j] ^ key);
					j++;
				} while (j < chars.length);
				decoded[count++] = new String(chars).intern();
				pos += chunkLength;
				if (pos < length) {
					chunkLength = data.charAt(pos);
					continue;
				}
				if (lastPart) {
					break;
				}
				data = "";
				length = data.length();
				chunkLength = 9;
				pos = -1;
				lastPart = true;
			}
			strings = decoded;
		}
		
		RangeCollector(JaxbXmlPart part, String startMarker, String endMarker, String refMarker ) { 
			this.part = part;
			// Full class names to compare against: a fixed package prefix from the table plus the
			// marker tag.
			this.startClassName = strings[5] + startMarker; 
			this.endClassName   = strings[0] + endMarker; 
			this.refClassName   = strings[0] + refMarker;
		} 
		
	  public List<Object> apply(Object o) {  

		// A node can match more than one of the checks below. Only a reference match returns
		// early.
		if (o.getClass().getName().equals(startClassName)
		        ) {
			
			if ( o instanceof CTBookmark ) {
				CTBookmark bookmark = (CTBookmark) o;
				if(bookmark.getName().equals(strings[1] ) ) {
					bookmarks.add( bookmark  );
				} else {
					elements.add(o);
				}
			} else {
				elements.add(o);				
			}				
		}
		if (o.getClass().getName().equals(endClassName)) {
			ends.add(o);        			
		}
		
		if (o.getClass().getName().equals(refClassName)) {
			references.add(o);
			return null;
		}
		
		if (startClassName.equals(strings[3])) {  
			
			// For one start class, JAXBElements with a fixed local name are also collected as
			// references, unwrapped, alongside class-name matches.
			if (o  instanceof JAXBElement &&
				((JAXBElement)o).getName().getLocalPart().equals(strings[4])) { 
				references.add( XmlUtils.unwrap(o) );      			
				
			}
		}
		return null;

	  }

		/**
		 * Replaces the default walk so that JAXBElements with one fixed local name reach apply
		 * still wrapped, which lets apply's element-name check see them. All other children are
		 * unwrapped first.
		 */
		@Override
		public void walkJAXBElements(Object parent) {

			List children = getChildren(parent);
			if (children != null) {

				for (Object o : children) {
					
					// unwrap, except for the elements which are matched wrapped
					if (!(o instanceof JAXBElement
							&& ((JAXBElement)o).getName().getLocalPart().equals(strings[2]))) {
						o = XmlUtils.unwrap(o);
					}
					
					apply(o);
					
					// Recurses into a child only when the base callback allows it.
					if(shouldTraverse(o) ) {
						walkJAXBElements(o);
					}
				}
			}
		}
		
	}
	
	/**
	 * Collect the markers in the headers and footers
	 * @param headers
	 * @param footers
	 * @throws InvalidFormatException 
	 */
	private static List<RangeCollector> collectBlocks(
			Map<String, HeaderPart> headers, Map<String, FooterPart> footers) throws InvalidFormatException {
		
		// One collector per header and per footer, all with the same start tag but a different end
		// tag for headers than for footers. mergeRange uses their references to rename bookmark
		// text.
		List<RangeCollector> blocks = new ArrayList<RangeCollector>();
		JaxbXmlPart part = null;
		
		for ( HeaderPart hp : headers.values() ) {
			
			part = hp;

    		RangeCollector rt = new RangeCollector(part, 
    				strings[35], 
    				strings[19], null);
    		blocks.add(rt);
        	TraversalFactory.newTraversal(
        			hp.getJaxbElement().getContent(), 
        			rt);    		
    	
		}
		
		for ( FooterPart fp : footers.values() ) {
			
			part = fp;

    		RangeCollector rt = new RangeCollector(part, 
    				strings[35], 
    				strings[40], null);
    		blocks.add(rt);
        	TraversalFactory.newTraversal(
        			fp.getJaxbElement().getContent(), 
        			rt);    		
    	
		}
		
		return blocks;    			

	}

	private static final String[] strings;
	static {
		// Builds the class's 45-entry table the same way as the collector's, with its own key
		// cycle and its own chunk lengths. Every tag, property name and log text above is read
		// from this table by index.
		String[] decoded = new String[45];
		int count = 0;
		String data = "";
		int length = data.length();
		int chunkLength = 13;
		int pos = -1;
		boolean lastPart = false;
		while (true) {
			pos++;
			char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
			int j = 0;
			do {
				int key;
				switch (j % 7) {
				case 0:
					key = 119;
					break;
				case 1:
					key = 23;
					break;
				case 2:
					key = 13;
					break;
				case 3:
					key = 97;
					break;
				case 4:
					key = 14;
					break;
				case 5:
					key = 53;
					break;
				default:
					key = 10;
					break;
				}
				chars[j] = (char) (chars[j] ^ key);
				j++;
			} while (j < chars.length);
			decoded[count++] = new String(chars).intern();
			pos += chunkLength;
			if (pos < length) {
				chunkLength = data.charAt(pos);
				continue;
			}
			if (lastPart) {
				break;
			}
			data = "";
			length = data.length();
			chunkLength = 19;
			pos = -1;
			lastPart = true;
		}
		strings = decoded;
	}
}
