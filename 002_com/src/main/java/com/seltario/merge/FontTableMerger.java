/*
 * Copies a source font table into the target package and merges in fonts from further font tables,
 * carrying each font's embedded font files along. embedFonts clones the source table, attaches the
 * clone to the target's main document part and indexes its fonts by name. mergeFonts then appends
 * only fonts whose names are not yet indexed. It relies on the index and table that embedFonts
 * sets, so embedFonts must be called first. For each kept font, every embedded variant's part is
 * looked up in the source table's relationships and re-added under the target table, and the
 * font's relationship id is rewritten to the new one.
 */
package com.seltario.merge;

import java.util.HashMap;
import java.util.Map;

import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.AbstractFontPart;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.TrueTypeFontPart;
import org.docx4j.openpackaging.parts.WordprocessingML.FontTablePart;
import org.docx4j.openpackaging.parts.WordprocessingML.ObfuscatedFontPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.wml.FontRel;
import org.docx4j.wml.Fonts;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FontTableMerger {
	
	protected static Logger log = LoggerFactory.getLogger(FontTableMerger.class);
	
	WordprocessingMLPackage wordprocessingPackage;
	
	
	/**
	 * Font name to font element, so a name already present keeps its first entry and blocks later
	 * fonts with that name.
	 */
	Map<String, Fonts.Font> fontsByName;
	
	FontTablePart fontTablePart;
		
	public FontTableMerger(WordprocessingMLPackage pkg) {
		this.wordprocessingPackage = pkg;
		
	}
	
	/**
	 * A null source throws. A repeated name within the source overwrites the map entry, but both
	 * fonts stay in the table and both get their files embedded.
	 */
	public void embedFonts(FontTablePart srcPart) throws InvalidFormatException {
				
		if (srcPart==null ) {
			throw new InvalidFormatException(messages[1]);			
		}
		
		fontTablePart = (FontTablePart)PartCloner.copyJaxbXmlPart(srcPart);
		wordprocessingPackage.getMainDocumentPart().addTargetPart(fontTablePart);
		
		
		fontsByName=new HashMap<String, Fonts.Font>();
		for (Fonts.Font f : fontTablePart.getJaxbElement().getFont()) {
			
			fontsByName.put(f.getName(), f);
			
			// The clone's relationship ids still point into srcPart's relationships, which is why
			// srcPart is passed for resolving them.
			embedFont(srcPart, f);
		}
	}
	
	protected void mergeFonts(FontTablePart srcPart) throws InvalidFormatException {
		for (Fonts.Font f : srcPart.getJaxbElement().getFont()) {
			
			// A name already present drops the source font along with its embedded files, so the
			// target's version wins.
			Object match = fontsByName.get(f.getName());
			if (match==null) {
				
				// Font to add
				fontTablePart.getJaxbElement().getFont().add(f);
				fontsByName.put(f.getName(), f); // so we join fonts within the source document
				
				embedFont(srcPart, f);
			}
		}		
	}
	
	/**
	 * Each of the four variants may be absent, and embedFontPart skips a null reference.
	 */
	private void embedFont(FontTablePart srcPart, Fonts.Font f) throws InvalidFormatException {
		
		// Bold
		embedFontPart(srcPart, f.getEmbedBold() );
		// BoldItalic
		embedFontPart(srcPart, f.getEmbedBoldItalic() );
		// Italic
		embedFontPart(srcPart, f.getEmbedItalic() );
		// Regular
		embedFontPart(srcPart, f.getEmbedRegular() );
	}
	
	private void embedFontPart(FontTablePart srcPart, FontRel fontRel) throws InvalidFormatException {
		
		if (fontRel==null)  return;
				
		Part part = srcPart.getRelationshipsPart().getPart(fontRel.getId() );
		
		if (part instanceof ObfuscatedFontPart) {			
			// accepted as is
		} else if (part instanceof TrueTypeFontPart) {
			log.info(messages[2]);
		} else {
			throw new InvalidFormatException(messages[0] + part.getClass().getName());
		}
		
		AbstractFontPart p = (AbstractFontPart)part;
		
		// make sure the font data is loaded
		p.getBuffer();
		
		// A font file whose name is already used in the target gets a new part name, and the id it
		// receives (for example rId3 becoming rId1) is written back into fontRel.
		RelationshipsPart.AddPartBehaviour policy = RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS;
		fontRel.setId(
				fontTablePart.addTargetPart(p, policy).getId() );
	}


    // Encoded strings, decoded when the class is loaded
    private static final String[] messages;

    /**
     * Each char is XORed in place with one of seven values chosen by its index mod 7, so applying
     * it twice restores the input.
     */
    private static void stringCall(char[] v) {
        for (int i = 0; i < v.length; i++) {
            switch (i % 7) {
                case 0: v[i] ^= 22;break;
case 1: v[i] ^= 87;break;
case 2: v[i] ^= 38;break;
case 3: v[i] ^= 51;break;
case 4: v[i] ^= 43;break;
case 5: v[i] ^= 80;break;
default: v[i] ^= 49;break;

            }
        }
    }

    static {
        String[] v = new String[3];
        int i = 0;
        String s = "";
        int l = s.length();
        int q = 40;
        int p = -1;

        // Each chunk is followed by the length of the next one
        while (true) {
            // p starts at -1, so the first chunk covers positions 0 to 39. p then sits on the
            // length char at 40, and the next chunk begins at 41.
            p++;
            char[] chunk = s.substring(p, p + q).toCharArray();
            stringCall(chunk);
            v[i++] = new String(chunk).intern();
            p += q;
            if (p < l) {
                q = s.charAt(p);
                continue;
            }
            break;
        }
        messages = v;
    }

}
