/*
 * Merges the style definitions of one document chunk into an accumulating set of styles and gives
 * clashing style ids new ids. mergeStyles walks the chunk's table, paragraph and character style
 * trees through mergeNode and mergeNodeChildren. For each style these decide whether to leave it,
 * map it onto an earlier style's id or register a fresh id from uniqueStyleId, and they record
 * old-to-new ids in a conflict map and a resolved map. mergeStyles then applies those maps to each
 * style's id and to its basedOn, next and link references, and appends styles with unseen names.
 * The instance maps stylesById and stylesByName persist across calls, so later chunks are matched
 * and id-checked against styles added by earlier calls on the same instance. StyleIdRewriter is a
 * traversal callback that applies an id map to table, paragraph and run style references.
 */
package com.seltario.merge;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.model.styles.Node;
import org.docx4j.model.styles.StyleTree;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.wml.CTTblPrBase;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.PPrBase;
import org.docx4j.wml.R;
import org.docx4j.wml.RPr;
import org.docx4j.wml.RStyle;
import org.docx4j.wml.Style;
import org.docx4j.wml.Styles;
import org.docx4j.wml.Tbl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StyleMerger {

	protected static Logger LOG = LoggerFactory.getLogger(StyleMerger.class);		
	
	/**
	 * Styles added by earlier mergeStyles calls on this instance, keyed by style id. mergeNode
	 * reads matchedById here, and isIdFree refuses any id found here.
	 */
	Map<String, Style> stylesById = new HashMap<String, Style>();
	/**
	 * The same styles keyed by name value. mergeNode's name match reads it, and only the
	 * add-if-unknown loop at the end of mergeStyles writes to it.
	 */
	Map<String, Style> stylesByName = new HashMap<String, Style>();

	/**
	 * Text placed between a style id and the chunk number when uniqueStyleId and uniqueId build a
	 * new id.
	 */
	private String separator = STRINGS[9];

	/**
	 * Texts compared with style types, names and basedOn values, plus log message fragments, are
	 * read from this table by index.
	 */
	private static final String[] STRINGS;

	static {
		// Decode the packed string table (two blocks of length-prefixed chunks)
		String[] decoded = new String[70];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		char chunkLength = '\u0019';
		int pos = -1;
		boolean lastBlock = false;
		while (true) {
			pos++;
			char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
			for (int k = 0; k < chars.length; k++) {
				int key;
				switch (k % 7) {
				case 0:
					key = 87;
					break;
				case 1:
					key = 90;
					break;
				case 2:
					key = 57;
					break;
				case 3:
					key = 15;
					break;
				case 4:
					key = 77;
					break;
				case 5:
					key = 42;
					break;
				default:
					key = 17;
					break;
				}
				chars[k] = (char) (chars[k] ^ key);
			}
			decoded[count++] = new String(chars).intern();
			pos += chunkLength;
			if (pos < packedLength) {
				chunkLength = packed.charAt(pos);
				continue;
			}
			if (lastBlock) {
				break;
			}
			packed = "";
			packedLength = packed.length();
			chunkLength = '\u0016';
			pos = -1;
			lastBlock = true;
		}
		STRINGS = decoded;
	}

	/**
	 * Only ids generated after this call use the new separator; ids already produced keep the old
	 * one.
	 */
	public void setSeparator(String separator) {
		this.separator = separator;
	}

	
	/**
	 * Merge the styles of the chunk, renaming styles whose ids conflict.
	 * 
	 * @return map of original style ids to the ids they were renamed to
	 * @throws Docx4JException
	 */
	protected Map<String, String> mergeStyles(BlockRange.StyleHandler styleHandler, 
			Styles targetStyles, Styles chunkStyles, WordprocessingMLPackage chunk, int chunkNumber) throws Docx4JException {
		
		// With a null handler, mergeNode takes its USE_EARLIER branches for styles matched by
		// name.
		if (styleHandler==null) {
			styleHandler = BlockRange.StyleHandler.USE_EARLIER;
		}
		
		// Seeded with the target list's ids. mergeNode passes it to registerStyle, and
		// uniqueStyleId refuses any id already present here.
		Map<String, Style> targetStylesById = new HashMap<String, Style>();
		for( Style s : targetStyles.getStyle()) {
			targetStylesById.put(s.getStyleId(), s);			
		}
		
		// Starts empty and collects the ids generated during this call, because registerStyle keys
		// it by the new id. This stops two styles of one chunk from receiving the same new id.
		Map<String, Style> targetStylesByName = new HashMap<String, Style>();		
		
		// conflictMap maps old ids to new ids and is the returned result. resolvedMap is written
		// only for USE_EARLIER name matches beneath a registered parent, and resolveMappedId
		// prefers it.
		Map<String, String> conflictMap = new HashMap<String, String>();
		Map<String, String> resolvedMap = new HashMap<String, String>();
		
		// Each tree is walked parent first, so a style's children are considered only after
		// mergeNode has decided on the style itself.
		StyleTree chunkStyleTree = chunk.getMainDocumentPart().getStyleTree(true);
		
		LOG.debug(STRINGS[61]);
		
		// The roots of the table and character trees are never passed to mergeNode; only their
		// descendants are.
		mergeNodeChildren(styleHandler, chunkStyleTree.getTableStylesTree().getRootElement(), false, chunkNumber, 
				targetStylesById, targetStylesByName, conflictMap, resolvedMap);
		
		LOG.debug(STRINGS[56]);
		// A paragraph root without data is skipped like the other roots. A root that carries a
		// style is merged itself, and only if mergeNode returns true are its children merged with
		// saveIt true.
		if (chunkStyleTree.getParagraphStylesTree().getRootElement().getData()==null) {
			LOG.debug(STRINGS[46]);
			mergeNodeChildren(styleHandler, chunkStyleTree.getParagraphStylesTree().getRootElement(), false, chunkNumber, 
					targetStylesById, targetStylesByName, conflictMap, resolvedMap);
		} else {
			LOG.debug(STRINGS[27]);
			if (mergeNode(styleHandler, chunkStyleTree.getParagraphStylesTree().getRootElement(), false, chunkNumber, 
					targetStylesById, targetStylesByName, conflictMap, resolvedMap)) {
				mergeNodeChildren(styleHandler, chunkStyleTree.getParagraphStylesTree().getRootElement(), true, chunkNumber, 
						targetStylesById, targetStylesByName, conflictMap, resolvedMap);				
			}
		}
		
		LOG.debug(STRINGS[12]);
		
		mergeNodeChildren(styleHandler, chunkStyleTree.getCharacterStylesTree().getRootElement(), false, chunkNumber, 
				targetStylesById, targetStylesByName, conflictMap, resolvedMap);
		
		
		LOG.debug(STRINGS[54]);
		
		// Apply the id mappings to each style and to its references
		for(Style s: targetStyles.getStyle()) {
			
			LOG.debug( STRINGS[10] + s.getStyleId() );

			// Second pass over the target list: rewrite each style's own id and its references
			// using the maps built above. A reference with no mapping keeps its value.
			Style.Name name = s.getName();				
			// A nameless style takes its id as its name, because the add loop below keys
			// stylesByName by name value.
			if (name==null) {
				LOG.info(STRINGS[43] + s.getStyleId() + STRINGS[17] );
				name = new Style.Name();
				s.setName(name);
				s.getName().setVal(s.getStyleId());
			}

			String newId = resolveMappedId(s.getStyleId(),conflictMap, resolvedMap);
			
			if (newId!=null) {
				
				LOG.debug(s.getStyleId() + STRINGS[47] + newId);
				
				s.setStyleId(newId);
				
				// After a rename, the name becomes the new id under RENAME_RETAIN, or for a
				// default style of the STRINGS[32] type named STRINGS[29]; in every other case the
				// old name stays.
				boolean defaultNameMatch = false;
				if (s.getType().equals(STRINGS[32]) && s.isDefault()) {
					String styleName = s.getName().getVal();
					if (styleName==null) {
						LOG.warn(STRINGS[37] + XmlUtils.marshaltoString(s));
					}
					defaultNameMatch = STRINGS[29].equals(styleName);
					if (LOG.isDebugEnabled()) {
						LOG.debug(STRINGS[30] + styleName + STRINGS[11] + defaultNameMatch);
					}
				}
				
				if (styleHandler==BlockRange.StyleHandler.RENAME_RETAIN || defaultNameMatch) {
					s.getName().setVal(newId);
				} else {
					LOG.debug(styleHandler.name());
				}
				
			} else if (LOG.isDebugEnabled()) {
				LOG.debug(s.getStyleId() + STRINGS[25]);
			}
			
			// The default flag is cleared on every style in the list, whether or not it was
			// renamed.
			if (s.isDefault()) {
				s.setDefault(Boolean.FALSE);
			}
			
			if (s.getBasedOn()!=null) {
				String mappedId = resolveMappedId(s.getBasedOn().getVal(), conflictMap, resolvedMap);
				if (mappedId!=null) {
					s.getBasedOn().setVal(mappedId);
				}
			}
			if (s.getNext()!=null) {
				String mappedId = resolveMappedId(s.getNext().getVal(), conflictMap, resolvedMap);
				if (mappedId!=null) {
					s.getNext().setVal(mappedId);
				}
			}
			if (s.getLink()!=null) {
				String mappedId = resolveMappedId(s.getLink().getVal(), conflictMap, resolvedMap);
				if (mappedId!=null) {
					s.getLink().setVal(mappedId);
				}
			}
		}
		
		LOG.debug(STRINGS[18]);
		
		// Add the styles whose names are not yet known
		for(Style s: targetStyles.getStyle()) {
			
			// A style is appended only when no known style has the same name value. The first
			// style seen for a name wins, and later ones stay out even if their content differs.
			Style existingStyle = stylesByName.get(s.getName().getVal());
			
			if (existingStyle==null) {
				LOG.debug(STRINGS[62] + s.getName().getVal());
				chunkStyles.getStyle().add(s);

				// Recording the style in both instance maps makes later calls match against it by
				// name and by id.
				stylesByName.put(s.getName().getVal(), s);		
				stylesById.put(s.getStyleId(), s);
				
			} else {
				
				LOG.debug(STRINGS[26], s.getName().getVal() );
				
			}
		}
		
		// Only conflictMap is returned; entries held only in resolvedMap were applied to the
		// styles above but are not part of the result.
		return conflictMap;
	
	}
	
	/**
	 * Example: if resolvedMap maps X to Z and conflictMap maps X to Y, X resolves to Z. An id in
	 * neither map gives null, and every caller then keeps the old value.
	 */
	private String resolveMappedId(String styleId, Map<String, String> conflictMap, Map<String, String> resolvedMap) {
		// First priority is resolvedMap
		String mapped = resolvedMap.get(styleId);
		if (mapped!=null) return mapped;
		
		// Alternatively, was it renamed?
		return conflictMap.get(styleId);
	}

	/**
	 * Visits each direct child of parent. A child for which mergeNode returns true has its own
	 * children merged with saveIt true. A false result means mergeNode already visited the
	 * children with saveIt false, or skipped the whole subtree.
	 */
	private void mergeNodeChildren(BlockRange.StyleHandler styleUserPrefs, 
			Node<StyleTree.AugmentedStyle> parent, boolean saveIt, int chunkNumber, 
			Map<String, Style> targetStylesById, Map<String, Style> targetStylesByName, 
			Map<String, String> conflictMap, Map<String, String> resolvedMap) {
		
		if (parent==null) {
			return;
		}
		
		for (Node<StyleTree.AugmentedStyle> current : parent.getChildren()) {
			
			// Merge the child, then its own children if it was merged
			if (mergeNode(styleUserPrefs, current, saveIt, chunkNumber, targetStylesById, targetStylesByName, conflictMap, resolvedMap)) {
				mergeNodeChildren(styleUserPrefs, current, true, chunkNumber, targetStylesById, targetStylesByName, conflictMap, resolvedMap);				
			}
        }
	}
	
	/**
	 * Decides the fate of one style. It returns true when the style was registered under a new id
	 * or mapped onto an earlier id, which makes the caller force registration of its children.
	 */
	private boolean mergeNode(BlockRange.StyleHandler styleUserPrefs, 
			Node<StyleTree.AugmentedStyle> current, boolean saveIt, int chunkNumber, 
			Map<String, Style> targetStylesById, Map<String, Style> targetStylesByName, 
			Map<String, String> conflictMap, Map<String, String> resolvedMap) {

		if (current==null) {
			LOG.debug(STRINGS[49]);
			return false;
		}
		
		StyleTree.AugmentedStyle currentStyleWrapper = current.getData();
		Style currentStyle = currentStyleWrapper.getStyle();

		LOG.debug(STRINGS[64] + currentStyle.getStyleId());
		
		// Styles of this type are skipped together with all their descendants.
		if (currentStyle.getType().equals(STRINGS[15])) {
			return false;
		}
		
		// Log details of the style
		if (LOG.isDebugEnabled()) {
			if (currentStyle.getName()!=null ) {
				LOG.debug(STRINGS[44], currentStyle.getStyleId(), currentStyle.getName().getVal());
			} else {
				LOG.debug(STRINGS[53], currentStyle.getStyleId(), STRINGS[48]);
			}
		}
		
		Style matched = null;
		
		// Look for a match by name ...
		if (currentStyle.getName()==null ) {
			
			LOG.warn(STRINGS[31] + currentStyle.getStyleId()
					+ STRINGS[65] );
		} else {
			// Matching uses only the instance maps, which start empty. In the first call on an
			// instance, therefore, nothing matches by name or id, and the style falls into the
			// matched==null branches.
			matched = stylesByName.get(currentStyle.getName().getVal());
			
			if (LOG.isDebugEnabled() && matched==null) {
				LOG.debug(STRINGS[8] + currentStyle.getName().getVal());
			}
		}

		// ... and by styleId
		Style matchedById = stylesById.get(currentStyle.getStyleId());
		
		boolean useMatched = false;
		boolean rename = false;
		boolean styleNameMatch = false;

		// Is the current style the default paragraph style, with the default name?
		if (currentStyle.getType().equals(STRINGS[32]) && currentStyle.isDefault()) {
			// A null name value only logs a warning and leaves styleNameMatch false.
			String currentName = currentStyle.getName().getVal();
			if (currentName==null ) {
				LOG.warn(STRINGS[24] + XmlUtils.marshaltoString(currentStyle));
			}
			styleNameMatch = STRINGS[33].equals(currentName);
			LOG.debug(STRINGS[23]);
		}
		
		// Under a registered parent the style is always registered under a fresh id. With
		// USE_EARLIER and a name match, conflictMap first records the earlier id. The resolvedMap
		// entry that registerStyle then writes takes precedence in resolveMappedId.
		if (saveIt) {
			LOG.debug(STRINGS[69]);
			if (matched!=null) {
				LOG.debug(STRINGS[50], matched.getStyleId(), matched.getName().getVal());
				useMatched = true;
				if (styleUserPrefs==BlockRange.StyleHandler.USE_EARLIER) {
					LOG.debug(STRINGS[13]);
					conflictMap.put(currentStyle.getStyleId(), matched.getStyleId());
					rename = true;
				}
			}
		} else if (matched==null && !styleNameMatch) {
			LOG.debug(STRINGS[36]);
			if (matchedById==null) {
				// Nothing to merge it into; merge its children instead
				mergeNodeChildren(styleUserPrefs, current, false, chunkNumber, targetStylesById, targetStylesByName, conflictMap, resolvedMap);
				return false; // so there isn't a further traversal of the children
			}
			LOG.debug(STRINGS[63], currentStyle.getStyleId(), matchedById.getName().getVal());
		} else if (matched==null) {
			LOG.debug(STRINGS[38]);
		} else if (styleUserPrefs==BlockRange.StyleHandler.USE_EARLIER) {
			LOG.debug(STRINGS[20]);
			if (matched==matchedById) {
				mergeNodeChildren(styleUserPrefs, current, false, chunkNumber, targetStylesById, targetStylesByName, conflictMap, resolvedMap);
				return false; // so there isn't a further traversal of the children
			}
			if (matchedById==null) {
				// Use the earlier one, and record the conflict
				targetStylesByName.put(matched.getStyleId(), currentStyle);
				conflictMap.put(currentStyle.getStyleId(), matched.getStyleId());
				return true;
			}
			if (styleNameMatch) {
				LOG.debug(STRINGS[40]);
			} else {
				LOG.debug(STRINGS[5], currentStyle.getStyleId(), matchedById.getName().getVal());
			}
		} else if (stylesMatch(matched, currentStyle)) {
			LOG.debug(STRINGS[14]);
			mergeNodeChildren(styleUserPrefs, current, false, chunkNumber, targetStylesById, targetStylesByName, conflictMap, resolvedMap);
			return false; // so there isn't a further traversal of the children
		}

		registerStyle(currentStyle, chunkNumber, targetStylesById, targetStylesByName, conflictMap, resolvedMap, 
				useMatched, rename);
		return true;
	}

	/**
	 * Register currentStyle under a non-conflicting id, and record the id mapping
	 * 
	 * @param currentStyle
	 * @param chunkNumber
	 * @param stylesById
	 * @param stylesByName
	 * @param conflictMap
	 * @param resolvedMap
	 * @param useMatched
	 * @param rename  record the mapping in resolvedMap rather than conflictMap
	 */
	private void registerStyle(Style currentStyle, int chunkNumber, Map<String, Style> stylesById, Map<String, Style> stylesByName, Map<String, String> conflictMap, Map<String, String> resolvedMap, boolean useMatched, boolean rename) {
		
		String newId = uniqueStyleId(currentStyle.getStyleId(), chunkNumber, stylesById, stylesByName);
		
		LOG.debug(STRINGS[1] + currentStyle.getStyleId() + STRINGS[21] + newId);
		
		// The new id is stored as a key in the by-name map, so isIdFree treats it as taken for the
		// rest of this call.
		stylesByName.put(newId, currentStyle);
		
		if (rename) {
			LOG.debug(STRINGS[4] );
			resolvedMap.put(currentStyle.getStyleId(), newId);
		} else {
			conflictMap.put(currentStyle.getStyleId(), newId);
		}
	}

	/**
	 * 
	 * @param o1 target
	 * @param o2 chunk
	 * @return true is the styles match ie can be merged
	 */
	public static boolean stylesMatch(Style o1, Style o2) {
		
		// A null id on the target style is only logged; the comparison continues.
		if (o1.getStyleId() == null)
			LOG.error(STRINGS[16] + XmlUtils.marshaltoString(o1));
		LOG.debug(o1.getStyleId() + STRINGS[41]);
		
		// basedOn must agree. This holds when both are absent, when both values are equal, or when
		// the target has none and the chunk's value is STRINGS[34]; any other combination fails.
		if (o1.getBasedOn()==null && o2.getBasedOn()==null) {
			// neither is based on another style
		} else if (o1.getBasedOn()==null) {
			if (!o2.getBasedOn().getVal().equals(STRINGS[34])) {
				LOG.debug(STRINGS[58] + o2.getBasedOn());
				return false;
			}
		} else if (o2.getBasedOn()==null) {
			LOG.debug(STRINGS[59]);
			return false;
		} else if (!o1.getBasedOn().getVal().equals(o2.getBasedOn().getVal())) {
			LOG.debug(STRINGS[68]);
			return false;
		}
		
		if (o1.getType()==null || o2.getType()==null) {
			LOG.warn(STRINGS[22]);
			return false;
		}
		if (!o1.getType().equals(o2.getType())) {
			LOG.debug(STRINGS[3]);
			return false;
		}
		
		// For this type the whole style, not just its properties, must marshal to the same XML
		// once rsid is cleared.
		if (o1.getType().equals(STRINGS[55])) {
			boolean match = equalIgnoringRsid(o1, o2);			
			if (match) {
				LOG.debug(STRINGS[0]);
				return true;
			} else {
				LOG.debug(STRINGS[19]);
				return false;
			}
		}

		// For this type, paragraph properties must match before run properties are compared. Every
		// type not handled above is decided by run properties alone.
		if (o1.getType().equals(STRINGS[52])) {
			boolean sameProps = paragraphPropsEqual(o1.getPPr(), o2.getPPr());			
			if (!sameProps) {
				LOG.debug(STRINGS[35]);
				return false;
			}
			LOG.debug(STRINGS[42]);
		}		
		
		boolean sameProps = runPropsEqual(o1.getRPr(), o2.getRPr());
		if (sameProps) {
			LOG.debug(STRINGS[7]);
			LOG.debug(STRINGS[60]);
			return true;
		} else {
			LOG.debug(STRINGS[66]);
			return false;			
		}
		
	}

	/**
	 * Compare two style elements, ignoring their rsid
	 * 
	 * @param o1
	 * @param o2
	 * @return
	 */
	public static boolean equalIgnoringRsid(Style o1, Style o2) {		

		if (o1==null && o2==null) return true;
		if (o1==null || o2==null) return false;
		
		// Clearing rsid changes both caller-owned Style objects for good, not just for this
		// comparison. Equality is exact string equality of the marshalled XML.
		o1.setRsid(null);
		o2.setRsid(null);
		
		return XmlUtils.marshaltoString(o1, true, true).equals(XmlUtils.marshaltoString(o2, true, true));
		
	}

    
	public static boolean paragraphPropsEqual(PPr o1, PPr o2) {

		// Two null properties count as equal and one null counts as different, so an empty pPr and
		// a missing pPr do not match.
		if (o1 == null && o2 == null)
			return true;
		
		if (o1 == null || o2 == null)
			return false;

		String o1s = XmlUtils.marshaltoString(o1, true, true);
		String o2s = XmlUtils.marshaltoString(o2, true, true);
		
		LOG.debug(o1s);
		LOG.debug(o2s);
		
		return o1s.equals(o2s);
		
	}

	public static boolean runPropsEqual(RPr o1, RPr o2) {
		
		// Uses the same null rules as paragraphPropsEqual, then compares the marshalled run
		// properties as strings.
		if (o1 == null && o2 == null)
			return true;
		
		if (o1 == null || o2 == null)
			return false;

		return XmlUtils.marshaltoString(o1, true).equals(XmlUtils.marshaltoString(o2, true));
		
	}	
	

	/**
	 * Get a non-conflicting styleId for the given style
	 * 
	 * @param origId
	 * @param styleNum
	 * @param stylesById
	 * @param stylesByName
	 * @return
	 */
	public String uniqueStyleId(String origId, int styleNum, Map<String, Style> stylesById, Map<String, Style> stylesByName) {
		
		// The separator and styleNum are always appended, even when origId itself is free. With
		// separator "-" and styleNum 3, Heading1 yields Heading1-3, then Heading12-3, Heading13-3
		// and so on, until isIdFree accepts a candidate.
		int uniquifier = 1;
		while (true) {

			String title = null;
			
			if (uniquifier > 1) {					
				title = origId + uniquifier + "" + separator + styleNum;
			} else {
				if (uniquifier==1) {
					title = origId +  "" + separator + styleNum;
				}
			}
			
			if (!isIdFree(title, stylesById, stylesByName)) {
				uniquifier++;					
			} else {
				return title;
			}
		}
    }
    
	/**
	 * Is it free?
	 * 
	 * @param id
	 * @param stylesById
	 * @param stylesByName
	 * @return
	 */
	public boolean isIdFree(String id, Map<String, Style> stylesById, Map<String, Style> stylesByName) {
		
		// An id is free only if it is absent from this instance's stylesById and from both maps
		// passed in.
		if (this.stylesById.get(id) != null ) {
			return false;
		}
		
		if (stylesById.get(id) != null ) {
			return false;
		}		
		
		if (stylesByName.get(id) != null ) {
			return false;
		}

		return true;

	}
	
	
	/**
	 * Find the default style of the given type
	 * @param type
	 * @return
	 */
	public static Style findDefaultStyle(Styles styles, String type) {
		
		// Returns the first default style of the given type in list order, or null when no style
		// of that type is flagged default.
		for (Style s : styles.getStyle()) {
			
			if (s.isDefault()
				&& s.getType().equals(type)) {
				
				LOG.debug(STRINGS[67] + s.getName().getVal() 
								+ STRINGS[45] + s.getStyleId()
								+ STRINGS[2] + s.getType() + STRINGS[28]);
				return s;
			}
		}
						
		return null;
	}
	
	
	
	/**
	 * Add a default style, with an id and name not already in use
	 * @param styles
	 * @param chunkNumber
	 */
	public void addDefaultStyle(Styles styles, int chunkNumber) {
		// Ids and names are made unique separately, against the existing ids and names of this
		// list only. The instance maps are neither consulted nor updated.
		Set<String> existingStyleIds = new HashSet<String>();
		Set<String> existingStyleNames = new HashSet<String>();	
		for (Style s : styles.getStyle() ) {		
			existingStyleIds.add(s.getStyleId());
			existingStyleNames.add(s.getName().getVal());
		}
		
		// uniqueId returns the base text unchanged when it is unused, so a suffix appears only on
		// a clash.
		String styleId = uniqueId(STRINGS[39], chunkNumber, existingStyleIds);
		Style defStyle = Context.getWmlObjectFactory().createStyle();
		defStyle.setType(STRINGS[51]);
		defStyle.setStyleId(styleId);
		String styleName = uniqueId(STRINGS[57], chunkNumber, existingStyleNames);
		Style.Name name = Context.getWmlObjectFactory().createStyleName();
		name.setVal(styleName);
		defStyle.setName(name);		
		// The new style is flagged default and appended last. findDefaultStyle returns the first
		// default in list order, so an earlier default of the same type would still be found
		// first.
		defStyle.setDefault(true);
		styles.getStyle().add(defStyle);
		LOG.debug(STRINGS[6], styleName, styleId);		
	}

    /**
     * Get a non-conflicting ID for the given title
     * 
     * @param origId
     * @param styleNum
     * @param existingStyleIds
     * @return
     */
    private String uniqueId(String origId, int styleNum, Set<String> existingStyleIds) {
    	
		// Unlike uniqueStyleId, this tries the plain origId first. After that, candidates follow
		// the same pattern, origId+separator+styleNum and then origId+2+separator+styleNum,
		// checked only against the given set.
		if (!existingStyleIds.contains(origId)) { 
			return origId;
		}		
    	
	    int uniquifier = 1;
	    while (true) {

		    String title = null;
		    
		    if (uniquifier > 1) {						    
		    	title =  origId + uniquifier + "" + separator + styleNum;						    	
		    } else {
		    	if (uniquifier==1) {
		    		title = origId + "" + separator + styleNum;
		    	}
		    }
		    
		    if (existingStyleIds.contains(title)) {
		    	uniquifier++;					
		    } else {
		    	return title;
		    }
	    }
    }
    
    /**
     * Style info could be in pPr (pStyle), rPr (rStyle) or 
     * a table (tblStyle)
     */
    public static class StyleIdRewriter extends TraversalUtil.CallbackImpl {

    	/**
    	 * Old-to-new id map applied to every style reference; an id absent from it is left
    	 * unchanged.
    	 */
    	Map<String, String> styleIdMap;
    	/**
    	 * Id written into paragraphs that have no pStyle, after mapping through styleIdMap.
    	 */
    	String defaultStyleId;
    	/**
    	 * Style given to tables that have no tblStyle; while it is null, such tables are left
    	 * without a style.
    	 */
    	Style tableStyle;
		/**
		 * Optional; when set, theme font references in run fonts are resolved.
		 */
		ThemeFontResolver fontMapper;
    	
    	private Map<String, Style> stylesById = null;
    	
		public int count=0;

		/**
		 * Log message fragments for this class, read by index.
		 */
		private static final String[] STRINGS;

		static {
			// Decode the packed string table (two blocks of length-prefixed chunks)
			String[] decoded = new String[11];
			int count = 0;
			String packed = "";
			int packedLength = packed.length();
			char chunkLength = '\b';
			int pos = -1;
			boolean lastBlock = false;
			while (true) {
				pos++;
				char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
				for (int k = 0; k < chars.length; k++) {
					int key;
					switch (k % 7) {
					case 0:
						key = 71;
						break;
					case 1:
						key = 81;
						break;
					case 2:
						key = 66;
						break;
					case 3:
						key = 5;
						break;
					case 4:
						key = 90;
						break;
					case 5:
						key = 114;
						break;
					default:
						key = 54;
						break;
					}
					chars[k] = (char) (chars[k] ^ key);
				}
				decoded[count++] = new String(chars).intern();
				pos += chunkLength;
				if (pos < packedLength) {
					chunkLength = packed.charAt(pos);
					continue;
				}
				if (lastBlock) {
					break;
				}
				packed = "";
				packedLength = packed.length();
				chunkLength = '\u0012';
				pos = -1;
				lastBlock = true;
			}
			STRINGS = decoded;
		}
    	
		/**
		 * Replaces any earlier index with the given list keyed by style id; apply does not read
		 * it.
		 */
		public void indexStyles(Styles styles) {
			
			stylesById = new HashMap<String, Style>();
			
			for (Style s : styles.getStyle()) {
				stylesById.put(s.getStyleId(), s);
			}
			
		}    	
    	
    	/**
    	 * Handles one traversal node by type. A missing tblPr, pPr or rPr is created before the
    	 * style is read, so each table, paragraph and run visited ends up with a properties
    	 * element. The method always returns null.
    	 */
    	@Override
    	public List<Object> apply(Object o) {

    		// Table
    		if (o instanceof Tbl) {
    			
    			Tbl tbl = (Tbl)o;
    			if (tbl.getTblPr()==null) {
    				tbl.setTblPr(Context.getWmlObjectFactory().createTblPr() );
    			}
    			CTTblPrBase.TblStyle tblStyle = tbl.getTblPr().getTblStyle();
    			

    			// A table without a style gets tableStyle's id, using the mapped id when that
    			// style was renamed.
    			if (tblStyle==null) {
    				
        			LOG.debug(STRINGS[2]);
        			if (tableStyle==null) {
        				LOG.info(STRINGS[5]);
        				return null;
        			}
        			
    			
        			String tableStyleName = tableStyle.getName().getVal();
        			LOG.debug(STRINGS[4] + tableStyleName);

        			String styleId = tableStyle.getStyleId();        			
        			String mappedId = styleIdMap.get(styleId);
        			
        			tbl.getTblPr().setTblStyle(Context.getWmlObjectFactory().createCTTblPrBaseTblStyle());
        			
        			if (mappedId==null) {

        				LOG.debug(STRINGS[6] + styleId);
        				tbl.getTblPr().getTblStyle().setVal(styleId);
        				
        			} else {
        				
        				LOG.debug(STRINGS[7] + mappedId);
        				tbl.getTblPr().getTblStyle().setVal(mappedId);
        			}
    				
    				
    			} else {
         		
	    			LOG.debug(STRINGS[3] + tblStyle.getVal());
	    			
	    			// map the id, if it was renamed
	    			String newId = styleIdMap.get(tblStyle.getVal());

	    			if (newId!=null) {
	        			LOG.debug(STRINGS[0] + tblStyle.getVal() + STRINGS[8] + newId);
	        			tblStyle.setVal(newId);    			
	    			}
				}

    		}

    		// Paragraph    		
    		if (o instanceof P) {
    			
    			P p = (P)o;
    			if (p.getPPr()==null) {
    				p.setPPr(Context.getWmlObjectFactory().createPPr() );
    			}
    			
    			PPrBase.PStyle pStyle = p.getPPr().getPStyle();
    			// A paragraph with no pStyle is given the mapped default id explicitly, or
    			// defaultStyleId itself when that id was not renamed.
    			if (pStyle==null) {
    				String newDefault = styleIdMap.get(defaultStyleId);
    				if (newDefault==null) newDefault = defaultStyleId;
    				
    				p.getPPr().setPStyle(Context.getWmlObjectFactory().createPPrBasePStyle());
    				p.getPPr().getPStyle().setVal( newDefault );
    			} else {
    				pStyle = p.getPPr().getPStyle();
    			
	    			String val = pStyle.getVal();
	    			if (val==null) {
	    				LOG.warn(STRINGS[1]);
	    				LOG.warn(XmlUtils.marshaltoString(p));
	    			}
	    			String newId = styleIdMap.get(pStyle.getVal());
	    			
	    			if (newId!=null) {
	    				if (LOG.isDebugEnabled()) {
	    					LOG.debug(STRINGS[9] + pStyle.getVal() + STRINGS[10] + newId);
	    				}
	    				p.getPPr().getPStyle().setVal(newId);
	    			}
    			}
    	    }
    		
    		// Run
    		if (o instanceof R) {
    			
    			R r = (R)o;
    			
    			
    			// Theme fonts are resolved only when the run already has rFonts, and this check
    			// runs before an empty rPr is created.
    			if (fontMapper!=null
    					&& r.getRPr()!=null 
    					&& r.getRPr().getRFonts()!=null) {
    				fontMapper.resolveThemeFonts(r.getRPr().getRFonts()); 
    			}
    			
    			if (r.getRPr()==null) {
    				r.setRPr(Context.getWmlObjectFactory().createRPr() );
    			}    			
    			
    			RStyle rStyle = r.getRPr().getRStyle();
    			if (rStyle==null) {
    				// nothing to map
    				return null;
    			}

    			String newId = styleIdMap.get(rStyle.getVal());

    			if (newId!=null) {
    				rStyle.setVal(newId);
    			}    			
    			
    		}
    		
    		return null;
    	}
		
    	@Override
    	public boolean shouldTraverse(Object o) {
    		// Returns true for every node, so the traversal is never cut short here.
    		if (o instanceof P ) {
    			return true;
    		}
    		return true;
    	}

    }

    
}
