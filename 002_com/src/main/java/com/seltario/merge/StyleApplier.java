/*
 * Folds document-default paragraph and run properties into the root styles of a styles collection,
 * so each style without a basedOn parent carries those defaults explicitly. applyStyles copies the
 * defaults and fills in fonts and sizes where they are absent. It then merges the defaults first
 * and each root style's own properties second. Theme fonts go through the optional resolver, and
 * font names and type keys come from a table built once when the class loads.
 */
package com.seltario.merge;

import java.math.BigInteger;

import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.model.styles.StyleUtil;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.wml.HpsMeasure;
import org.docx4j.wml.PPr;
import org.docx4j.wml.RFonts;
import org.docx4j.wml.RPr;
import org.docx4j.wml.Style;
import org.docx4j.wml.Styles;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StyleApplier {
	protected static Logger log = LoggerFactory
			.getLogger(StyleApplier.class);

	private WordprocessingMLPackage wordPackage;
	
	private ThemeFontResolver fontHandler;
	
	/**
	 * Filled by the static block; entries follow decoding order, first chunk sequence then second,
	 * six slots in all.
	 */
	private static final String[] strings;
	
	static {
		// Strings are kept masked in two length-prefixed chunk sequences
		String[] decoded = new String[6];
		int count = 0;
		count = decodeChunks("", 15, decoded, count);
		count = decodeChunks("", 23, decoded, count);
		strings = decoded;
	}
	
	/**
	 * Decodes successive chunks of source into target, starting at slot count, and returns the
	 * next free slot; the first chunk has length firstLength, and the loop ends once index reaches
	 * the end of source.
	 */
	private static int decodeChunks(String source, int firstLength, String[] target, int count) {
		int length = source.length();
		int chunkLength = firstLength;
		int index = 0;
		while (true) {
			char[] chars = source.substring(index, index + chunkLength).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int mask;
				// Each char is XORed with a mask picked by its position modulo 7, so the pattern
				// repeats every seven chars and restarts with each chunk.
				switch (i % 7) {
					case 0:
						mask = 28;
						break;
					case 1:
						mask = 115;
						break;
					case 2:
						mask = 1;
						break;
					case 3:
						mask = 118;
						break;
					case 4:
						mask = 124;
						break;
					case 5:
						mask = 82;
						break;
					default:
						mask = 36;
						break;
				}
				chars[i] = (char) (chars[i] ^ mask);
			}
			// Interning lets equal decoded strings share one instance.
			target[count++] = new String(chars).intern();
			index += chunkLength;
			if (index >= length) {
				return count;
			}
			// each following chunk is preceded by its length
			chunkLength = source.charAt(index);
			index++;
		}
	}
	
	public StyleApplier(WordprocessingMLPackage pkg, ThemeFontResolver fontHandler) {
		this.wordPackage = pkg;
		this.fontHandler = fontHandler;
	}
	
	
	/**
	 * Changes the styles inside memStyles in place and walks its style list once.
	 */
	public void applyStyles(Styles memStyles) {
		
		// Read before the loop so that one style type can layer this style's run properties
		// between the doc defaults and its own; it may be null.
		Style paraStyle = wordPackage.getMainDocumentPart().getStyleDefinitionsPart().getDefaultParagraphStyle();
		
		//Set default text formatting (font, size) 
		PPr defaultPPr = null;
		RPr defaultRPr = null; 
		if (memStyles.getDocDefaults() !=null 
				&&  memStyles.getDocDefaults().getPPrDefault()!=null 
				&&  memStyles.getDocDefaults().getPPrDefault().getPPr()!=null ){
			// Deep copies keep the later merges from altering the doc defaults held in memStyles.
			defaultPPr = XmlUtils.deepCopy(memStyles.getDocDefaults().getPPrDefault().getPPr());
		} 
		
		if (memStyles.getDocDefaults() !=null 
				&&  memStyles.getDocDefaults().getRPrDefault()!=null 
				&&  memStyles.getDocDefaults().getRPrDefault().getRPr()!=null ){
			defaultRPr = XmlUtils.deepCopy(memStyles.getDocDefaults().getRPrDefault().getRPr());
		} 
		if (defaultRPr==null ) {				
			defaultRPr = new RPr();
		}			

		// Missing fonts get a fresh default set that skips the resolver; existing fonts have theme
		// references resolved only when a resolver was given.
		RFonts defaultRFonts = defaultRPr.getRFonts();
		if (defaultRFonts==null) {			
			defaultRPr.setRFonts( createDefaultFonts() );
		} else if (this.fontHandler!=null){
			this.fontHandler.resolveThemeFonts(defaultRFonts );
		}
		
		HpsMeasure sz = defaultRPr.getSz();
		if (sz==null) {				
			sz = Context.getWmlObjectFactory().createHpsMeasure();
			defaultRPr.setSz(sz);
			// Sizes are in half-points, so 20 means 10 pt; the complex-script size below gets the
			// same fallback on its own.
			sz.setVal(BigInteger.valueOf(20));
		}
		sz = defaultRPr.getSzCs();
		if (sz==null) {				
			sz = Context.getWmlObjectFactory().createHpsMeasure();
			defaultRPr.setSzCs(sz);
			sz.setVal(BigInteger.valueOf(20));
		}
		
		// Theme fonts are resolved for every style, but merging only changes styles with no
		// basedOn, and derived styles are left as they are.
		for (Style aStyle : memStyles.getStyle() ) {
			
			//Resolve theme fonts in set default styles
			if (this.fontHandler!=null &&  
					aStyle.getRPr()!=null && aStyle.getRPr().getRFonts()!=null) {
				
				this.fontHandler.resolveThemeFonts(aStyle.getRPr().getRFonts());
			}
			
			if (aStyle.getBasedOn()==null) {
				
				// A root style without a type is logged and skipped.
				if (aStyle.getType()==null) {
					log.debug(strings[4]);
					continue;
				}
				if (aStyle.getType().equals(strings[5]) 
						|| aStyle.getType().equals(strings[3])) {
					
					// This style is defined in memStyles.. just copy these highest parents
					
					if (defaultPPr!=null) {
						// Merging into a fresh PPr lets a style value beat the same default; for
						// example, a default spacing-after of 160 and a style spacing-after of 0
						// give 0.
						PPr defaultParaPr = new PPr();
						PPr stylesParaPr = aStyle.getPPr();
														
						// This order means local direct formatting overrides same in named styles
						StyleUtil.apply(defaultPPr, defaultParaPr);    								
				    		StyleUtil.apply(stylesParaPr, defaultParaPr);
				    		aStyle.setPPr(defaultParaPr);
					}
					
					if (defaultRPr!=null) {
						RPr defaultRunPr = new RPr();

						RPr stylesRunPr = aStyle.getRPr();
														
						// This order means local direct formatting overrides same in named styles
						StyleUtil.apply(defaultRPr, defaultRunPr);    								
				    		StyleUtil.apply(stylesRunPr, defaultRunPr);
							aStyle.setRPr(defaultRunPr);					
					}
						
				} else if (aStyle.getType().equals(strings[1])) {
										
					if (defaultRPr!=null) {
						// Three layers apply here, later ones winning: doc defaults, then the
						// package default paragraph style's run properties, then the style's own.
						RPr defaultRunPr = new RPr();
														
						// This order means local direct formatting overrides same in named styles
						StyleUtil.apply(defaultRPr, defaultRunPr);	
						if (paraStyle!=null) {
							RPr rPr = paraStyle.getRPr();					
							if (rPr!=null) {
								StyleUtil.apply(paraStyle.getRPr(), defaultRunPr);
							}							
						}
				    	StyleUtil.apply(aStyle.getRPr(), defaultRunPr);
							aStyle.setRPr(defaultRunPr);					
					}
						
				}				
			}			
		}			
	}
	
	
	

	/**
	 * One table entry goes to ASCII and another is shared by hAnsi, eastAsia and complex script.
	 */
	public RFonts createDefaultFonts() {
		
		RFonts rfonts = new RFonts();
		
		rfonts.setAscii(strings[2]);
		rfonts.setHAnsi(strings[0]);
		rfonts.setEastAsia(strings[0]);
		rfonts.setCs(strings[0]);
		
		return rfonts; 
	}
	
}
