/*
 * Gathers every numId referenced by paragraph styles and by paragraphs in the body, headers,
 * footers, endnotes, footnotes and comments, then rebuilds the numbering definitions from just
 * those. trim runs the three steps in a fixed order: collectStyleNumIds fills a set,
 * getNumberingInUse adds to that same set through NumIdCollector, and trimNumbering filters
 * against it. The set passed between them is the only state the steps share. Log texts come from
 * static string tables that are filled by unpack when each class loads.
 */
package com.seltario.merge;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntUnaryOperator;

import org.docx4j.TraversalUtil;
import org.docx4j.jaxb.Context;
import org.docx4j.model.styles.Node;
import org.docx4j.model.styles.StyleTree;
import org.docx4j.model.styles.Tree;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.WordprocessingML.FooterPart;
import org.docx4j.openpackaging.parts.WordprocessingML.HeaderPart;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.docx4j.wml.Body;
import org.docx4j.wml.Br;
import org.docx4j.wml.CTEndnotes;
import org.docx4j.wml.CTFootnotes;
import org.docx4j.wml.Comments;
import org.docx4j.wml.Ftr;
import org.docx4j.wml.Hdr;
import org.docx4j.wml.Numbering;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.PPrBase;
import org.docx4j.wml.R;
import org.docx4j.wml.Style;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Removes numbering definitions which aren't used
public class TrimResources {

	/**
	 * Shared with the static nested NumIdCollector, which has no logger of its own.
	 */
	protected static Logger logger = LoggerFactory.getLogger(TrimResources.class);

	/**
	 * Fifteen slots, filled by the two unpack calls below; the methods read indexes 0 to 14.
	 */
	private static final String[] MESSAGES = new String[15];

	static {
		// The first call fills from slot 0, and its returned next free index is where the second
		// call starts, so the two batches never overlap.
		int count = unpack("", '\u0013', TrimResources::mask, MESSAGES, 0);
		unpack("", '\t', TrimResources::mask, MESSAGES, count);
	}

	/**
	 * Gives the value XORed with a character at a given index within its chunk; it repeats every
	 * seven indexes, so index 8 gets the same 61 as index 1.
	 */
	private static int mask(int index) {
		switch (index % 7) {
			case 0:
				return 32;
			case 1:
				return 61;
			case 2:
				return 2;
			case 3:
				return 113;
			case 4:
				return 118;
			case 5:
				return 52;
			default:
				return 75;
		}
	}

	// Splits packed into length-prefixed chunks, unmasks each one into target from index on,
	// and returns the next free index
	private static int unpack(String packed, int firstLength, IntUnaryOperator mask, String[] target, int index) {
		int position = 0;
		int length = firstLength;
		while (true) {
			// position counts through the whole packed string, but i restarts at 0 for each chunk,
			// so a character's mask depends only on its place within its chunk.
			char[] chars = packed.substring(position, position + length).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				chars[i] = (char) (chars[i] ^ mask.applyAsInt(i));
			}
			// Each decoded chunk takes the next slot; index is incremented even for the last
			// chunk, so the returned value is one past the final slot written.
			target[index++] = new String(chars).intern();
			position += length;
			// Stops once a chunk reaches the end; otherwise the next character's code is the
			// length of the following chunk and is skipped, e.g. a code of 5 means the next five
			// characters form one chunk.
			if (position >= packed.length()) {
				return index;
			}
			length = packed.charAt(position);
			position++;
		}
	}

	/**
	 * The numIds from styles and from paragraphs must both be in the set before trimNumbering
	 * runs, because any num whose id is missing from it is dropped.
	 */
	public void trim(WordprocessingMLPackage wmlp)
	    			throws Docx4JException {
	    	
        Tree<StyleTree.AugmentedStyle> paragraphStylesTree = wmlp.getMainDocumentPart().getStyleTree().getParagraphStylesTree();

        HashSet<BigInteger> styleNumIdSet = new HashSet<BigInteger>();
		
        
        collectStyleNumIds(paragraphStylesTree.getRootElement(), styleNumIdSet);
		
		// The returned set is ignored; the results arrive through styleNumIdSet.
		getNumberingInUse(wmlp.getMainDocumentPart(), styleNumIdSet);
		
		trimNumbering(wmlp, styleNumIdSet);
	}
	
	@SuppressWarnings("unchecked")
	private static void trimNumbering(WordprocessingMLPackage wmlp, Set<BigInteger> styleNumIdSet ) throws Docx4JException {
        
        // The part's contents are replaced wholesale at the end, so any entry not copied into
        // trimmedNumbering is lost.
        Numbering abstractNumberingDefinitionPart = wmlp.getMainDocumentPart().getNumberingDefinitionsPart().getContents();
        if (logger.isDebugEnabled()) {
            logger.debug(MESSAGES[1]);
            logger.debug(MESSAGES[12] + abstractNumberingDefinitionPart.getAbstractNum().size());
            logger.debug(MESSAGES[8] + abstractNumberingDefinitionPart.getNum().size());
            logger.debug(MESSAGES[13] + styleNumIdSet.size());
        }
        
       	/* 
       	 * Rules:
       	 * 1. If a numId is used anywhere, it should be included (bearing in mind that this
       	 *    could be in a directly formatted paragraph, and not just in paragraph styles)
       	 * 2. If an abstractNumId is used by a numId, the abstractNum definition should
       	 *    be included
       	 */

		Numbering trimmedNumbering = Context.getWmlObjectFactory().createNumbering();
		
        // Index the abstractNum definitions by abstractNumId
        Map<BigInteger, Numbering.AbstractNum> abstractNums = new HashMap<BigInteger, Numbering.AbstractNum>();
        // If two abstractNum entries share an id, the later one replaces the earlier one in the
        // map.
        for ( Numbering.AbstractNum aNum: abstractNumberingDefinitionPart.getAbstractNum() ) {
        	abstractNums.put(aNum.getAbstractNumId(), aNum);
        }
        
        Set<BigInteger> neededAbstractNums = new HashSet<BigInteger>();
        for (Numbering.Num num : abstractNumberingDefinitionPart.getNum() ) {
        	// Test to see if this numId is in use
        	boolean found = styleNumIdSet.contains(num.getNumId());
        	if (found) {
        		logger.debug(MESSAGES[2] + num.getNumId());
        		trimmedNumbering.getNum().add(num);
        		// Held in a set, so an abstractNum used by several nums is added only once.
        		neededAbstractNums.add(num.getAbstractNumId().getVal());
        	}
        }
        
        // HashSet order is unspecified, so the abstractNum entries may come out in a different
        // order from the original part.
        for (Iterator<BigInteger> it = neededAbstractNums.iterator(); it.hasNext();) {
        	BigInteger aNumId = it.next();
        	logger.debug(MESSAGES[9] + aNumId);
       		trimmedNumbering.getAbstractNum().add( abstractNums.get(aNumId));
        }
        
        if (logger.isDebugEnabled()) {
            logger.debug(MESSAGES[14]);
            logger.debug(MESSAGES[6] + trimmedNumbering.getNum().size());
            logger.debug(MESSAGES[3] + trimmedNumbering.getAbstractNum().size());
        }
        // The new Numbering holds only the num and abstractNum entries added above.
        wmlp.getMainDocumentPart().getNumberingDefinitionsPart().setContents(trimmedNumbering);
			        
	}
		
			
	/**
	 * Depth-first over the style tree; a node without data, such as the root, adds nothing, but
	 * its children are still visited.
	 */
	private <T> void collectStyleNumIds(Node<T> node, Set<BigInteger> styleNumIdSet) {
		
		if (node==null) return;
		if (node.getData()!=null) {
			Style style = ((StyleTree.AugmentedStyle)node.getData()).getStyle();		
			// Only a numId set directly on this style's pPr counts. Each style in the tree is
			// visited in turn, so a parent style's numId is picked up at the parent's own node.
			if (style.getPPr()!=null && style.getPPr().getNumPr()!=null
					&& style.getPPr().getNumPr().getNumId()!=null) {				
				
				PPrBase.NumPr numPr = style.getPPr().getNumPr();
				styleNumIdSet.add(numPr.getNumId().getVal());
				logger.debug(MESSAGES[7] + numPr.getNumId().getVal() );				
			} else {
				logger.debug(MESSAGES[5] + style.getName().getVal() + MESSAGES[11] + style.getStyleId());
			}
		}
		for (Object o : node.getChildren()) {
			collectStyleNumIds((Node<T>) o, styleNumIdSet);
		}
		
	}
	
	/**
	 * Adds the numId from each visited paragraph's own pPr to the set given to the constructor,
	 * which is the caller's set and not a copy.
	 */
	private static class NumIdCollector extends TraversalUtil.CallbackImpl {
		Set<BigInteger> numIds;

		/**
		 * Has its own two-slot table and mask, separate from the outer class's.
		 */
		private static final String[] MESSAGES = new String[2];

		static {
			unpack("", '\f', NumIdCollector::mask, MESSAGES, 0);
		}

		private static int mask(int index) {
			switch (index % 7) {
				case 0:
					return 57;
				case 1:
					return 90;
				case 2:
					return 89;
				case 3:
					return 48;
				case 4:
					return 20;
				case 5:
					return 65;
				default:
					return 6;
			}
		}

		NumIdCollector(Set<BigInteger> numIds) {
			this.numIds = numIds;
		}
		@Override
		public List<Object> apply(Object o) {
			// Only paragraphs can add a numId; whether the walk enters an object's children is
			// decided by shouldTraverse.
			if (! (o instanceof P)) {
				return null;
			}
			
			PPr pPr = ((P)o).getPPr();
			if (pPr==null) {
				logger.debug(MESSAGES[1]);
				return null;
			}  
			
			if (pPr.getNumPr()!=null && pPr.getNumPr().getNumId()!=null) {
				PPrBase.NumPr numPr = pPr.getNumPr();
				numIds.add(numPr.getNumId().getVal());
				logger.debug(MESSAGES[0] + numPr.getNumId().getVal() );
			} else {
				logger.debug(MESSAGES[1]);
			}
			return null;
		}
		@Override
		public boolean shouldTraverse(Object o) {
			// Breaks, tabs and last-rendered page breaks never contain paragraphs, so the walk
			// does not enter them.
			if (o instanceof Br) return false;
			if (o instanceof R.Tab) return false;
			if (o instanceof R.LastRenderedPageBreak) return false;
			return true;
		}
	}
	
	/**
	 * Adds each numId used in the document body, headers, footers,
	 * endnotes, footnotes and comments to the given set.
	 * 
	 * @param mdp
	 * @param styleNumIdSet  NumId values used in the style tree; the numIds found are added to it
	 * @return a new set, which is left empty
	 */
    public Set<BigInteger> getNumberingInUse(MainDocumentPart mdp, Set<BigInteger> styleNumIdSet)  {
    	
    	Body body = mdp.getJaxbElement().getBody();
    	List<Object> paragraphs = body.getContent();
    	
    	// Walk paragraphs, getting numId references
    	Set<BigInteger> numIds = new HashSet<BigInteger>();
    	// This one collector is reused for every part below, so ids from all of them land in
    	// styleNumIdSet.
    	NumIdCollector numIdCollector = TraversalFactory.withMcModeAll(new NumIdCollector(styleNumIdSet));
    	TraversalFactory.newTraversal(paragraphs, numIdCollector);
    	
    	// Also headers/footers
    	RelationshipsPart rp  = mdp.getRelationshipsPart();
    	if (rp!=null) { // may be null
	    	// Only footer and header parts among the main part's relationships are walked. A part
	    	// reached twice adds nothing new, since the target is a set.
	    	for (Relationship r : rp.getRelationships().getRelationship() ) {
	    		
	    		Part part = rp.getPart(r);
	    		
	    		if (part instanceof FooterPart) {
	    			Ftr ftr = ((FooterPart)part).getJaxbElement();
	    			numIdCollector.walkJAXBElements(ftr);
	    		} else if (part instanceof HeaderPart) {
	    			Hdr hdr = ((HeaderPart)part).getJaxbElement();
	    			numIdCollector.walkJAXBElements(hdr);
	    		}
	    	}
    	}
    	
        // Endnotes, footnotes and comments are each walked only when that part exists.
        if (mdp.getEndNotesPart()!=null) {
        	logger.debug(MESSAGES[0]);    		
    		CTEndnotes endnotes = mdp.getEndNotesPart().getJaxbElement();
    		numIdCollector.walkJAXBElements(endnotes);
    	}
        
        if (mdp.getFootnotesPart()!=null) {
        	logger.debug(MESSAGES[10]);    		
    		CTFootnotes footnotes = mdp.getFootnotesPart().getJaxbElement();
    		numIdCollector.walkJAXBElements(footnotes);
    	}
        
        if (mdp.getCommentsPart()!=null) {
        	logger.debug(MESSAGES[4]);    		
    		Comments comments = mdp.getCommentsPart().getJaxbElement();
    		numIdCollector.walkJAXBElements(comments);
    	}
        
      	return numIds;
    }	
    
}
