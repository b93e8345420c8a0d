/*
 * Works out whether a block range's source package differs from a target package in theme, theme
 * font language or colour scheme mapping, and replaces theme font references in run fonts with
 * concrete font names. themesDiffer reads the theme part and settings of both packages through the
 * static getters and compares them field by field. An instance holds one theme part and one
 * language; resolveThemeFonts asks getThemeFont for each script slot. getThemeFont uses the theme
 * part or, if none could be built, the default theme's Latin fonts. createDefaultThemePart keeps a
 * static parsed default theme shared across instances and hands out deep copies of it.
 */
package com.seltario.merge;

import java.io.InputStream;
import java.util.Objects;

import org.docx4j.XmlUtils;
import org.docx4j.dml.Theme;
import org.docx4j.jaxb.Context;
import org.docx4j.model.theme.DefaultTheme;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.ThemePart;
import org.docx4j.utils.ResourceUtils;
import org.docx4j.wml.CTColorSchemeMapping;
import org.docx4j.wml.CTLanguage;
import org.docx4j.wml.CTSettings;
import org.docx4j.wml.RFonts;
import org.docx4j.wml.STTheme;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThemeFontResolver {

	/**
	 * Assigned at the end of the static initialiser, after lookupStrings has been built.
	 */
	protected static Logger log;

	private CTLanguage themeFontLang;
	private ThemePart themePart;

	/**
	 * Parsed default theme shared by every createDefaultThemePart call; cachedDefaultTheme records
	 * which default it was loaded for, so a change of default forces a reload.
	 */
	private static Theme cachedTheme;
	private static DefaultTheme cachedDefaultTheme;

	/**
	 * Uses the given theme part, or a copy of the default theme when it is null.
	 */
	ThemeFontResolver(ThemePart themePart, CTLanguage themeFontLang) {

		// createDefaultThemePart returns null when loading fails, so themePart can still be null
		// here; getThemeFont handles that case.
		this.themePart = themePart != null ? themePart : createDefaultThemePart();
		this.themeFontLang = themeFontLang;
	}

	/**
	 * Returns true when the range renames and retains its source styles and
	 * wmlp is null or differs from the range's package in theme, theme font
	 * language or colour scheme mapping.
	 */
	static boolean themesDiffer(BlockRange range, WordprocessingMLPackage wmlp) {

		// Only ranges that rename and retain styles need the check; any other handler, including
		// none, reports no difference.
		if (range.getStyleHandler() == null) {

			log.debug(lookupStrings[4] + range.number + lookupStrings[0]);
			return false;

		} else if (!BlockRange.StyleHandler.RENAME_RETAIN.equals(range.getStyleHandler()) ) {

			log.debug(lookupStrings[4] + range.number + lookupStrings[0]);
			return false;

		} else {
			WordprocessingMLPackage underlyingPkg = range.getUnderlyingPkg();

			// A null target counts as a difference. Because sameTheme treats a missing part as
			// unequal, two packages that both lack a theme part also differ, while missing
			// settings on both sides compare equal.
			if (wmlp==null
					|| !sameTheme(getThemePart2(underlyingPkg), getThemePart2(wmlp))
					|| !sameLanguage(getThemeFontLang2(underlyingPkg), getThemeFontLang2(wmlp))
					|| !sameColorSchemeMapping(getColorSchemeMapping(underlyingPkg), getColorSchemeMapping(wmlp)) ) {

				log.debug(lookupStrings[9] + range.number + lookupStrings[6]);
				return true;

			} else {
				log.debug(lookupStrings[9] + range.number + lookupStrings[5]);
				return false;
			}
		}
	}

	private static boolean sameTheme(ThemePart tp1, ThemePart tp2) {
		if (tp1==null || tp2==null) {
			return false;
		}
		// Compares whole themes by their marshalled XML text, so any difference in content or
		// attribute order makes them unequal.
		String xml1 = XmlUtils.marshaltoString(tp1.getJaxbElement(), true, false, Context.jcThemePart);
		String xml2 = XmlUtils.marshaltoString(tp2.getJaxbElement(), true, false, Context.jcThemePart);
		return xml1.equals(xml2);
	}

	private static boolean sameLanguage(CTLanguage l1, CTLanguage l2) {

		if (l1==null && l2==null) {
			return true;
		} else if (l1==null || l2==null) {
			return false;
		} else {
			// Checks val, eastAsia and bidi in turn and stops at the first mismatch;
			// Objects.equals lets a null attribute match only another null.
			boolean val = Objects.equals(l1.getVal(), l2.getVal());
			if (val) {
				val = Objects.equals(l1.getEastAsia(), l2.getEastAsia());
			}
			if (val) {
				val = Objects.equals(l1.getBidi(), l2.getBidi());
			}
			return val;
		}
	}

	static CTColorSchemeMapping getColorSchemeMapping(WordprocessingMLPackage wmlp) {

		CTSettings contents;
		// Returns null both when there is no settings part and when reading it fails, so
		// sameColorSchemeMapping sees either case as no mapping.
		if (wmlp.getMainDocumentPart().getDocumentSettingsPart() == null) {
			return null;
		} else {
			try {
				contents = wmlp.getMainDocumentPart().getDocumentSettingsPart().getContents();
			} catch (Docx4JException e) {
				log.error(e.getMessage(),  e);
				return null;
			}
			return contents.getClrSchemeMapping();
		}
	}

	private static boolean sameColorSchemeMapping(CTColorSchemeMapping c1, CTColorSchemeMapping c2) {

		if (c1==null && c2==null) {
			return true;
		} else if (c1==null || c2==null) {
			return false;
		} else {
			// All twelve mapping entries must be equal; they are compared in order, with an early
			// stop once one differs.
			boolean val = Objects.equals(c1.getBg1(), c2.getBg1());
			if (val) {
				val = Objects.equals(c1.getT1(), c2.getT1());
			}
			if (val) {
				val = Objects.equals(c1.getBg2(), c2.getBg2());
			}
			if (val) {
				val = Objects.equals(c1.getT2(), c2.getT2());
			}
			if (val) {
				val = Objects.equals(c1.getAccent1(), c2.getAccent1());
			}
			if (val) {
				val = Objects.equals(c1.getAccent2(), c2.getAccent2());
			}
			if (val) {
				val = Objects.equals(c1.getAccent3(), c2.getAccent3());
			}
			if (val) {
				val = Objects.equals(c1.getAccent4(), c2.getAccent4());
			}
			if (val) {
				val = Objects.equals(c1.getAccent5(), c2.getAccent5());
			}
			if (val) {
				val = Objects.equals(c1.getAccent6(), c2.getAccent6());
			}
			if (val) {
				val = Objects.equals(c1.getHyperlink(), c2.getHyperlink());
			}
			if (val) {
				val = Objects.equals(c1.getFollowedHyperlink(), c2.getFollowedHyperlink());
			}
			return val;
		}
	}

	private static final String[] lookupStrings;
	static {

		// Thirteen slots, filled by the loop below and read by index elsewhere for log and
		// property text.
		String[] strings = new String[13];

		// Two encoded chunks; each part is preceded by its length
		String joined = "";
		int length = joined.length();
		// idx holds the length of the next part: its first value comes from this char, and later
		// values come from the char that follows each part.
		int idx = ',';
		boolean lastChunk = false;

		int i=0;
		int pos = -1;
		for(;;) {
			pos++;
			String part = joined.substring(pos, pos+idx);
			char[] chArray = part.toCharArray();
			for (int j=0; j<chArray.length; j++) {
				// Each char is XORed with a key that repeats every seven positions.
				chArray[j] ^= ( j % 7 == 0 ? 0x54 :
				                j % 7 == 1 ? 0x39:
				                j % 7 == 2 ? 0x2f :
				                j % 7 == 3 ? 0x35 :
				                j % 7 == 4 ? 0x53 :
				                j % 7 == 5 ? 0x23 :
				                0x39 );
			}
			strings[i++] = new String(chArray).intern();
			// Skips past the part; if text remains, the char at pos gives the next part's length,
			// and the pos++ at the loop top steps over it.
			pos += idx;
			if (pos < length) {
				idx = joined.charAt(pos);
				continue;
			}
			if (lastChunk) {
				break;
			}
			// After the first chunk ends, the loop restarts once on the second chunk; lastChunk
			// makes the next end stop the loop.
			joined = "";
			length = joined.length();
			idx = '1';
			pos = -1;
			lastChunk = true;
		}

		lookupStrings = strings;
		log = LoggerFactory.getLogger(ThemeFontResolver.class);
	}

	static synchronized ThemePart createDefaultThemePart() {

		DefaultTheme defaultTheme = DefaultTheme.getDefaultTheme();

		try {

			// Reloads only when nothing is cached or the default theme in use is a different
			// instance from the cached one; synchronized keeps the two static fields consistent
			// with each other.
			if (cachedTheme == null || cachedDefaultTheme != defaultTheme) {

				// The stream is opened with the property name from lookupStrings[11] and the
				// default theme's resource path.
				try (InputStream themeIS = ResourceUtils.getResourceViaProperty(
						lookupStrings[11], defaultTheme.resource() )) {

					cachedTheme = (Theme) XmlUtils.unwrap(XmlUtils.unmarshal(themeIS, Context.jcThemePart));
		        }

				cachedDefaultTheme = defaultTheme;

				log.debug(lookupStrings[2] + defaultTheme.value() + lookupStrings[1] + defaultTheme.majorLatin() + lookupStrings[12] + defaultTheme.minorLatin() );
			}

			ThemePart themePart = new ThemePart();
			// Each part gets its own deep copy, so edits to one part cannot change the cached
			// theme or other parts.
			themePart.setJaxbElement(XmlUtils.deepCopy(cachedTheme, Context.jcThemePart));
			return themePart;

		} catch (Exception e) {

			// Any failure is logged and null is returned; the constructor then keeps a null theme
			// part.
			log.warn(lookupStrings[7]+ defaultTheme.value() + lookupStrings[10] + e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Replaces each theme font that has no explicit font with the resolved font, where one is found.
	 */
	protected void resolveThemeFonts(RFonts fonts)  {

		String font;
		// A slot is resolved only when it names a theme font but has no explicit font. The theme
		// reference is cleared only if a font was found, so unresolved slots keep their theme
		// attribute. The same steps repeat for eastAsia, hAnsi and cs.
		if (fonts.getAscii() == null && fonts.getAsciiTheme()!=null ) {
			font = getThemeFont(fonts.getAsciiTheme(), themeFontLang);
			if (font!=null) {
				fonts.setAsciiTheme(null);
				fonts.setAscii(font);
			}
		}

		if (fonts.getEastAsia() == null && fonts.getEastAsiaTheme()!=null ) {
			font = getThemeFont(fonts.getEastAsiaTheme(), themeFontLang);
			if (font!=null) {
				fonts.setEastAsiaTheme(null);
				fonts.setEastAsia(font);
			}
		}

		if (fonts.getHAnsi() == null && fonts.getHAnsiTheme()!=null ) {
			font = getThemeFont(fonts.getHAnsiTheme(), themeFontLang);
			if (font!=null) {
				fonts.setHAnsiTheme(null);
				fonts.setHAnsi(font);
			}
		}

		if (fonts.getCs() == null && fonts.getCstheme()!=null ) {
			font = getThemeFont(fonts.getCstheme(), themeFontLang);
			if (font!=null) {
				fonts.setCstheme(null);
				fonts.setCs(font);
			}
		}
	}


    /**
     * Return the font for the specified theme and language.
     */
    private String getThemeFont(STTheme theme, CTLanguage lang)  {

    	try {
	        // Fallback when no theme part could be built: major theme values map to the default
	        // theme's major Latin font, and everything else maps to its minor Latin font, whatever
	        // the script or language.
	        if (themePart == null) {

	        	DefaultTheme defaultTheme = DefaultTheme.getDefaultTheme();

				if(isMajorTheme(theme)) {

					String majorThemeFont = defaultTheme.majorLatin();

					log.debug(lookupStrings[8] + majorThemeFont);

					return majorThemeFont;

				} else {

					String minorThemeFont = defaultTheme.minorLatin();

					log.debug(lookupStrings[3] + minorThemeFont);

					return minorThemeFont;
				}
	        } else {
	        	return themePart.getFont(theme, lang);
	        }
    	} catch (Docx4JException e) {
			log.info(e.getMessage());
			return null;
    	}
    }

    private boolean isMajorTheme(STTheme theme) {
    	// Only these four values count as major; minor values and any other value fall to the
    	// minor font.
    	return theme==STTheme.MAJOR_ASCII ||
    		   theme==STTheme.MAJOR_BIDI ||
    		   theme==STTheme.MAJOR_EAST_ASIA ||
    		   theme==STTheme.MAJOR_H_ANSI;
    }


	public static CTLanguage getThemeFontLang2(WordprocessingMLPackage wmlp) {

		CTSettings contents;
		if (wmlp.getMainDocumentPart().getDocumentSettingsPart() == null) {
			return null;
		} else {
			try {
				contents = wmlp.getMainDocumentPart().getDocumentSettingsPart().getContents();
			} catch (Docx4JException e) {
				log.error(e.getMessage(),  e);
				return null;
			}
			return contents.getThemeFontLang();
		}
	}

	public static ThemePart getThemePart2(WordprocessingMLPackage wmlp) {

		// Can return null when the document has no theme part, which sameTheme treats as a
		// mismatch.
		return wmlp.getMainDocumentPart().getThemePart();
	}

}
