package com.seltario.merge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.model.PropertyResolver;
import org.docx4j.model.styles.StyleUtil;
import org.docx4j.model.table.CellContext;
import org.docx4j.model.table.TableContextTracker;
import org.docx4j.openpackaging.exceptions.CyclicStylesException;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.R;
import org.docx4j.wml.RPr;
import org.docx4j.wml.RStyle;
import org.docx4j.wml.Style;
import org.docx4j.wml.Styles;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Derives table cell specific paragraph and run styles, reusing
 * equivalent generated styles where possible.
 */
public class StyleMerger2 {
	
	protected static Logger log = LoggerFactory.getLogger(StyleMerger2.class);
	
	public static class TableStyleTracker extends TableContextTracker {
		
		private static final String[] strings;
		
		static {
			String[] decoded = new String[35];
			int count = 0;
			count = decodeSegment("", '\u0007', decoded, count);
			decodeSegment("", '\u0012', decoded, count);
			strings = decoded;
		}
		
		/*
		 * A segment is a run of entries; the first entry's length is given,
		 * each later entry is preceded by a char holding its length.
		 */
		private static int decodeSegment(String data, int firstLength, String[] out, int count) {
			int length = firstLength;
			int pos = 0;
			while (true) {
				out[count++] = decode(data.substring(pos, pos + length));
				pos += length;
				if (pos >= data.length()) {
					return count;
				}
				length = data.charAt(pos);
				pos++;
			}
		}
		
		private static String decode(String chunk) {
			char[] chars = chunk.toCharArray();
			for (int k = 0; k < chars.length; k++) {
				chars[k] = (char) (chars[k] ^ keyAt(k % 7));
			}
			return new String(chars).intern();
		}
		
		private static int keyAt(int index) {
			switch (index) {
				case 0:
					return 109;
				case 1:
					return 104;
				case 2:
					return 63;
				case 3:
					return 83;
				case 4:
					return 11;
				case 5:
					return 118;
				default:
					return 12;
			}
		}
		
		public TableStyleTracker(PropertyResolver resolver) {
			super(resolver);
			appliesTableStyleSizeJc = resolver != null && appliesTableStyleSizeJcException();
		}
		
		boolean inTable = false;
		
		private final boolean appliesTableStyleSizeJc;
		public boolean isAppliesTableStyleSizeJc() {
			return appliesTableStyleSizeJc;
		}

		// Config
		String defaultStyleId;
		
		// Run time
		private Map<String, Style> stylesById = null;
		private HashMap <String, Style>	stylesByGeneratedId = null;
		public void indexStyles(Styles stylesPart) {
			stylesById = new HashMap<String, Style>();
			stylesByGeneratedId = new HashMap <String, Style>();
			for (Style s : stylesPart.getStyle() ) {
				stylesById.put(s.getStyleId(), s );
			}
		}
		private Styles stylesPart;
		public void setStyles(Styles stylesPart)  {
			this.stylesPart = stylesPart;
		}
		private String stylePrefix = strings[31]; // prefix identifying this document
		public void setStylePrefix(String stylePrefix) {
			this.stylePrefix = stylePrefix;
		}
		public int styleCounter;
		
		private Style currentStyle = null; 
		/*
		 * Get the current style.
		 */
		public Style getCurrentStyle() {
			return currentStyle;
		}
		
		private Style     lastStyle = null;

		private HashMap<String, String> generatedIds = new HashMap<String, String>();
		private Set<Style> generatedStyles = null;

		public Set<Style> getGeneratedStyles() {
			return generatedStyles;
		}

		/**
		 * Set the collection the generated styles are added to.
		 * @param generatedStyles
		 */
		public void setGeneratedStyles(
				Set<Style> generatedStyles) {
			this.generatedStyles = generatedStyles;
		}
		
		private CellContext cellContext = null;
		private String paragraphStyleId;
		private PPr effectivePPr = null;
		private boolean styleChanged = false; // fine grained control over rStyle derivation

		/**
		 * Derive a new style based closely (or identically)
		 * to the base style. 
		 * @return the styleId
		 */
		private String deriveStyleId(String baseId, String type) {
			
			if (StyleMerger2.log.isDebugEnabled() ) {
				if (baseId==null) {
					StyleMerger2.log.warn(strings[17]);
				} else if (baseId.equals(defaultStyleId)) {
					StyleMerger2.log.debug(strings[21] + baseId); 
				} else {
					StyleMerger2.log.debug(baseId);
				}
			}
			String baseStyleId = baseId + strings[22] + stylePrefix + "" + styleCounter;
						
			if (StyleMerger2.log.isDebugEnabled() ) {
				StyleMerger2.log.debug(strings[24], baseStyleId);
			}
			
			if (stylesByGeneratedId.get(baseStyleId)!=null) {
				StyleMerger2.log.debug(strings[20]);
				return baseStyleId;
			}
			
			String cached = generatedIds.get(baseStyleId);
			if (cached!=null) {
				//  Exists
				if (StyleMerger2.log.isDebugEnabled() ) StyleMerger2.log.debug(strings[34] + cached);
				return cached;
			}
			
			
			org.docx4j.wml.ObjectFactory factory = Context.getWmlObjectFactory();
			
			Style newStyle = factory.createStyle();
			newStyle.setType(type);
			
			List<Style> basedOnStyleChain = new ArrayList<Style>();
			boolean finished=false;
			String current = baseId;
			while (!finished) {
				Style s = stylesById.get(current);
				if (s==null) {
					StyleMerger2.log.warn(strings[11] + current);
					finished = true;
				} else if (basedOnStyleChain.contains(s)) {
					// a cyclic based-on chain ends at the style met again
					finished = true;
				} else {
					basedOnStyleChain.add(s);
					// it itself may be based on another style..
					if (s.getBasedOn()!=null) {
						current = s.getBasedOn().getVal();
					} else {
						current = null;
						finished = true;						
					}
				}
			}
			
			// Clone as required
			for (int i=basedOnStyleChain.size()-1; i>=0; i--) {
				Style s = basedOnStyleChain.get(i);  
				if (StyleMerger2.log.isDebugEnabled() ) { // avoid marshalling unless we must
					StyleMerger2.log.debug(strings[16] + XmlUtils.marshaltoString(s, true, true));
				} 
				StyleUtil.apply(s, newStyle);
			}
			
			// If it already appears in generatedStyles, just return that -
			// no need to generate it again!
			for (Style s : generatedStyles) {
				if (s != null && stylesEquivalent(s, newStyle) ) {
					
					if (baseId.equals(defaultStyleId)) {
						currentStyle = s;
					}
					
					if (StyleMerger2.log.isDebugEnabled())
						StyleMerger2.log.debug(strings[25], s.getStyleId());
					
					generatedIds.put(baseStyleId, s.getStyleId());
					stylesByGeneratedId.put(s.getStyleId(), s);

					return s.getStyleId();
				}
			}

			// Add it to list of generated styles
			generatedStyles.add(newStyle);
			
			if (StyleMerger2.log.isInfoEnabled() 
					&& generatedStyles.size()>10) {			
				StyleMerger2.log.info(generatedStyles.size() + strings[13]);			
			}

			Style.Name styleName = factory.createStyleName();
			styleName.setVal(baseStyleId);
			newStyle.setName(styleName);
			newStyle.setStyleId(baseStyleId);
			
			stylesPart.getStyle().add(newStyle);
			this.stylesByGeneratedId.put(baseStyleId, newStyle);
			if (StyleMerger2.log.isDebugEnabled()) {
				StyleMerger2.log.debug(strings[6], baseStyleId);
			}
				
			if (baseId.equals(defaultStyleId)) {
				currentStyle = newStyle;
			} else if (StyleMerger2.log.isDebugEnabled()) {
				StyleMerger2.log.debug(strings[1], baseId, defaultStyleId);
			}
			
			StyleMerger2.log.debug(strings[2] + XmlUtils.marshaltoString(newStyle, true, true));
			
			return baseStyleId;
		}
		
		/**
		 * For paragraphs and runs inside a table cell, replaces the
		 * paragraph and run styles with derived ones, and makes size and
		 * justification explicit where required.
		 */
		public List<Object> apply(Object o) {
			
			if (o instanceof P) {
				P para = (P)o;
				
				lastStyle = null;
				styleChanged = false;
				cellContext = cellContext(para);
				
				PPr pr =  null;
				if (para.getPPr()!=null) {
					pr = XmlUtils.deepCopy(para.getPPr());
					// ...  we can't just use para.getPPr() here, because the value is
					// changed further below.
				}
				effectivePPr = pr;
				
				// Make sure there is a pStyle
				if (para.getPPr()==null) {
					para.setPPr(Context.getWmlObjectFactory().createPPr());
				}
				if (para.getPPr().getPStyle()==null) {
					para.getPPr().setPStyle(Context.getWmlObjectFactory().createPPrBasePStyle());
				}
				paragraphStyleId = para.getPPr().getPStyle().getVal();
				if (paragraphStyleId==null) {
					// Assume that default p style would be applied
					paragraphStyleId = defaultStyleId;
					// The point of this is to avoid having to check for null
					para.getPPr().getPStyle().setVal(paragraphStyleId);
				}
				
				if (cellContext!=null) {	
					PPr resolvedEffectivePPr = null;
					if (appliesTableStyleSizeJc
							|| (paragraphStyleId.equals(defaultStyleId))) {
						resolvedEffectivePPr = resolveEffectivePPr(effectivePPr);
					}
				
					if (paragraphStyleId.equals(defaultStyleId)) {
						log.debug(strings[14] );
						styleChanged = true;
						paragraphStyleId = deriveStyleId(paragraphStyleId, strings[28]);
						para.getPPr().getPStyle().setVal(paragraphStyleId);
						copyJustification(para, resolvedEffectivePPr);
					} else if (inTable) {
						if (appliesTableStyleSizeJc)
							copyJustification(para, resolvedEffectivePPr);
					} else {
						// It is not our default p style
						para.getPPr().getPStyle().setVal(deriveStyleId(paragraphStyleId, strings[28]));
						if (appliesTableStyleSizeJc)
							copyJustification(para, resolvedEffectivePPr);
					}					
					if (appliesTableStyleSizeJc) {
						copyParagraphMarkSize(para);
					}
				}
								
			} else if (o instanceof R) {
				R run = (R)o;
							
				if (run.getRPr()==null) {
					run.setRPr(Context.getWmlObjectFactory().createRPr());
				}
				
				RPr effectiveRPr = null;
				if (cellContext!=null
						&& (appliesTableStyleSizeJc || styleChanged ) ) {
					effectiveRPr = resolveEffectiveRPr(run.getRPr());
				}
				
				
				// Set the run style as required
				RStyle rs = run.getRPr().getRStyle();
				if (rs!=null	
						&& cellContext!=null) {
					rs.setVal(
						deriveStyleId(rs.getVal(), strings[10]));
				}

					
				if ( effectiveRPr!=null) {
						
					// Set the run size explicitly as required				
					if (effectiveRPr.getSz()!=null
							&& effectiveRPr.getSz().getVal()!=null
							&& (run.getRPr().getSz()==null || run.getRPr().getSz().getVal()==null) ) {  
						
						run.getRPr().setSz(  XmlUtils.deepCopy(effectiveRPr.getSz()));
						if (log.isDebugEnabled())
							log.debug(strings[0]
								+ effectiveRPr.getSz().getVal() 
								+ strings[8]);
						
					}
				}
				
			}

			return null;
		}

		
		private PPr resolveEffectivePPr(PPr p) {
			
			PPr resolvedEffectivePPr = null;
			try {
				if (getPropertyResolver()!=null
					&& cellContext!=null) {
					resolvedEffectivePPr = getEffectivePPr(p, cellContext);
				}
			} catch (CyclicStylesException e) {
				log.warn(e.getMessage());
			}
			return resolvedEffectivePPr;
		}
		
		private RPr resolveEffectiveRPr(RPr r) {
			RPr resolvedEffectiveRPr = null;
			try {
				if (getPropertyResolver()!=null
					&& cellContext!=null) {
					resolvedEffectiveRPr = getEffectiveRPr(r, effectivePPr, cellContext);
				}
			} catch (CyclicStylesException e) {
				log.warn(e.getMessage());
			}
			return resolvedEffectiveRPr;			
		}
		
		
		private void copyJustification(P para, PPr resolvedEffectivePPr) {
			
			if (resolvedEffectivePPr==null) {
				return;
			}
			
			if (para.getPPr().getJc()!=null) {
				log.debug(strings[12] );
				return;
			}
			
			if (resolvedEffectivePPr.getJc()==null
					|| resolvedEffectivePPr.getJc().getVal()==null) {
				return;
			}
			
			para.getPPr().setJc(
					XmlUtils.deepCopy(resolvedEffectivePPr.getJc()));
			if (log.isDebugEnabled() )
				log.debug(strings[23] + resolvedEffectivePPr.getJc().getVal() +  strings[3]);
		
		}

		/*
		 * Make the paragraph mark's font size explicit (pPr/rPr/sz),
		 * using the effective size in this cell, unless it is already set.
		 */
		private void copyParagraphMarkSize(P para) {
			
			if (getPropertyResolver()==null
					|| cellContext==null) return;
			
			if (para.getPPr().getRPr()==null
					|| para.getPPr().getRPr().getSz()==null
					|| para.getPPr().getRPr().getSz().getVal()==null) {
				
				// If we inherit this from somewhere that we can't transform,
				// we won't be able to set it
				RPr epmRpr = null;
				try {
					epmRpr = getEffectiveParagraphMarkRPr(effectivePPr, cellContext);
				} catch (CyclicStylesException e) {
					log.warn(e.getMessage());
					return;
				}
				if (epmRpr==null
						|| epmRpr.getSz()==null
						|| epmRpr.getSz().getVal()==null) return;
				
				if (para.getPPr().getRPr()==null) {
					para.getPPr().setRPr(Context.getWmlObjectFactory().createParaRPr());
				}
				para.getPPr().getRPr().setSz( XmlUtils.deepCopy(epmRpr.getSz()));
			}
			
		}

		public boolean shouldTraverse(Object o) {

			if (!(o instanceof P)) return true;
			
			if (!inTable) return true;
			
			return true;		
			
		}

		// Compares two style definitions for equivalence.
		public static boolean stylesEquivalent(Style s1, Style s2) {
			
			StyleMerger2.log.debug(s1.getStyleId() + strings[7]);
			
			if (s1.getBasedOn()==null
				&& s2.getBasedOn()!=null ) {
				if (!s2.getBasedOn().getVal().equals(strings[5])) {
					StyleMerger2.log.debug(strings[29] + s2.getBasedOn());
					return false;
				}
			} else if (s1.getBasedOn()!=null) {
				if (s2.getBasedOn()==null ) {
					StyleMerger2.log.debug(strings[4]);
					return false;
				}
				String id1 = s1.getBasedOn().getVal();
				String id2 = s2.getBasedOn().getVal();
				if (!id1.equals(id2))	{
					StyleMerger2.log.debug(strings[19]);
					return false;
				}
			}
			
			String type1 = s1.getType();
			if (type1==null
					|| s2.getType()==null) {
				StyleMerger2.log.warn(strings[33]);
				return false;
			}
			if (!type1.equals(s2.getType())) {
				StyleMerger2.log.debug(strings[30]);
				return false;
			}
						
			if (type1.equals(strings[9])) {
				if (!StyleUtil.areEqual(s1.getPPr(), s2.getPPr())) {
					StyleMerger2.log.debug(strings[27]);
					return false;
				}
				StyleMerger2.log.debug(strings[32]);
			}
		           
			RPr rpr1 = s1.getRPr();
			RPr rpr2 = s2.getRPr();
			boolean equal = StyleUtil.areEqual(rpr1, rpr2);
			if (equal) {
				StyleMerger2.log.debug(strings[15]);
				StyleMerger2.log.debug(strings[26]);
				return true;
			} else {
				StyleMerger2.log.debug(strings[18]);
				return false;
			}
		}

	}
	
}
