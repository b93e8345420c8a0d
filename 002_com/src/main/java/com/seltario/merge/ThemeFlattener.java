/*
 * Replaces theme references in a JAXB object tree with the concrete values of one theme. The
 * constructor chooses the theme colours and font scheme, from the package's own theme part or else
 * a default theme part. resolve and resolveChart then walk the tree by reflection: they unwrap
 * JAXBElements, iterate lists and call getters on schema objects, using an identity set so each
 * node is handled once per walk. Per-type hooks rewrite colours, shading, borders, underlines,
 * fonts, scheme colours and shape style references in place. Every hook that succeeds adds to
 * changeCount, which is shared across all walks of one instance.
 */
package com.seltario.merge;

import jakarta.xml.bind.JAXBElement;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.docx4j.XmlUtils;
import org.docx4j.dml.BaseStyles;
import org.docx4j.dml.CTBlipFillProperties;
import org.docx4j.dml.CTEffectStyleItem;
import org.docx4j.dml.CTGradientFillProperties;
import org.docx4j.dml.CTLineProperties;
import org.docx4j.dml.CTPatternFillProperties;
import org.docx4j.dml.CTPositiveFixedPercentage;
import org.docx4j.dml.CTSRgbColor;
import org.docx4j.dml.CTSchemeColor;
import org.docx4j.dml.CTShapeProperties;
import org.docx4j.dml.CTShapeStyle;
import org.docx4j.dml.CTSolidColorFillProperties;
import org.docx4j.dml.CTStyleMatrix;
import org.docx4j.dml.CTStyleMatrixReference;
import org.docx4j.dml.FontCollection;
import org.docx4j.dml.ObjectFactory;
import org.docx4j.dml.TextFont;
import org.docx4j.dml.Theme;
import org.docx4j.model.color.DrawingMLColors;
import org.docx4j.model.color.ResolvedColor;
import org.docx4j.model.color.StyleFill;
import org.docx4j.model.color.ThemeColors;
import org.docx4j.model.color.WordColors;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.DrawingML.Chart;
import org.docx4j.openpackaging.parts.ThemePart;
import org.docx4j.openpackaging.parts.WordprocessingML.DocumentSettingsPart;
import org.docx4j.wml.CTBorder;
import org.docx4j.wml.CTColorSchemeMapping;
import org.docx4j.wml.CTSettings;
import org.docx4j.wml.CTShd;
import org.docx4j.wml.Color;
import org.docx4j.wml.RFonts;
import org.docx4j.wml.STThemeColor;
import org.docx4j.wml.U;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Replaces theme references (colours, theme fonts and shape style references) in the
 * content of a block range with the concrete values of the range's theme.
 */
class ThemeFlattener {

    /**
     * Filled once by the static initialiser and read by position; its entries serve as package and
     * method-name prefixes, reflective method names and log message fragments.
     */
    private static final String[] STRINGS;

    static {
        // The array has 31 slots, and two decoding passes fill consecutive runs of them.
        String[] strings = new String[31];
        // decodeChunks returns the next free slot, so the second pass starts writing where the
        // first stopped.
        int count = decodeChunks("", '\u001d', strings, 0);
        decodeChunks("", '\n', strings, count);
        STRINGS = strings;
    }

	protected static Logger log = LoggerFactory.getLogger(ThemeFlattener.class);

    /**
     * One shared factory builds the new DrawingML objects: sRGB colours, alpha percentages, shape
     * properties, no-fill and effect lists.
     */
    private static final ObjectFactory factory = new ObjectFactory();
	
    /**
     * Null when no theme could be obtained; every colour and shape-style hook then returns without
     * changing anything.
     */
    private final ThemeColors themeColors;
    private final BaseStyles.FontScheme fontScheme;
    private final ThemeFontResolver fontResolver;
    /**
     * Used only in log messages, to identify the range being processed.
     */
    private final int rangeOffset;
    /**
     * Counts individual replacements, so a single shading element can add two when both its fill
     * and its pattern colour are themed.
     */
    private int changeCount = 0;

    ThemeFlattener(BlockRange range, ThemeFontResolver fontResolver) {
        WordprocessingMLPackage pkg = range.getUnderlyingPkg();
        this.rangeOffset = range.firstBlockOffset;
        this.fontResolver = fontResolver;

        // The package's own theme part takes precedence over the default.
        ThemePart themePart = ThemeFontResolver.getThemePart2(pkg);
        ThemeColors tc;
        if (themePart != null) {
            tc = ThemeColors.of(pkg);
        } else {
            // The package has no theme of its own: fall back to the default theme part.
            themePart = ThemeFontResolver.createDefaultThemePart();
            tc = null;
            if (themePart != null) {
                Theme theme = themePart.getJaxbElement();
                tc = ThemeColors.of(theme);
            }
            // On this fallback path, the colour-scheme mapping from the document settings is
            // layered onto the default theme's colours whenever the settings define one.
            if (tc != null) {
                DocumentSettingsPart dsp = pkg.getMainDocumentPart().getDocumentSettingsPart();
                if (dsp != null) {
                    // A failure while reading the settings is logged, and the unmapped default
                    // colours are kept.
                    try {
                        CTSettings settings = dsp.getContents();
                        CTColorSchemeMapping mapping = settings.getClrSchemeMapping();
                        if (mapping != null) {
                            tc = tc.withWordMapping(mapping);
                        }
                    } catch (Exception e) {
                        log.warn(e.getMessage());
                    }
                }
            }
            log.debug(STRINGS[15] + rangeOffset + STRINGS[23]);
        }
        themeColors = tc;
        // The font scheme comes from whichever theme part was chosen; it is null only if no
        // default part could be created either.
        this.fontScheme = themePart != null ? themePart.getFontScheme() : null;
    }

    int getChangeCount() {
        return changeCount;
    }

    /** Resolves theme references in {@code root}. */
    void resolve(Object root) {
        if (root == null) {
            return;
        }
        // The count is taken before the walk so the debug line reports only this call's
        // replacements.
        int before = changeCount;
        // Each call gets a fresh identity set, so nodes handled in an earlier call are walked
        // again. Identity rather than equals ensures that equal-looking but distinct nodes are
        // each handled.
        resolveRecursive(root, themeColors, Collections.newSetFromMap(new IdentityHashMap<>()));
        if (log.isDebugEnabled()) {
            log.debug(STRINGS[2] + rangeOffset
                    + STRINGS[28] + (changeCount - before) + STRINGS[17]
                    + root.getClass().getSimpleName());
        }
    }

    /**
     * Resolves theme references in the {@link Chart} part {@code targetChart}, against the
     * theme of {@code sourceOrNull} where one is given, else against the range's theme.
     */
    void resolveChart(Chart sourceOrNull, Chart targetChart) {
        // Without theme colours no walk happens here at all, so theme fonts inside the chart stay
        // unresolved too, unlike in resolve.
        if (themeColors == null) {
            return;
        }
        if (targetChart == null) {
            return;
        }
        // When a source chart is given, the colours are derived from it through forChart, not
        // taken from the range's theme directly.
        ThemeColors colours = sourceOrNull == null
                ? themeColors
                : themeColors.forChart(sourceOrNull);
        try {
            // Any exception is caught and logged with the part name; replacements made before the
            // failure remain in place.
            resolveRecursive(targetChart.getJaxbElement(), colours, Collections.newSetFromMap(new IdentityHashMap<>()));
        } catch (Exception e) {
            log.warn(STRINGS[30] + String.valueOf(targetChart.getPartName()) + STRINGS[12] + e.getMessage(), e);
        }
    }

    // ===== recursive walk =====

    private void resolveRecursive(Object node, ThemeColors colours, Set<Object> visited) {
        if (node == null) {
            return;
        }
        // Wrappers are unwrapped without being recorded as visited; only the value they hold is
        // tracked.
        if (node instanceof JAXBElement) {
            resolveRecursive(((JAXBElement<?>) node).getValue(), colours, visited);
            return;
        }
        if (node instanceof List) {
            // The loop runs over a snapshot, so changes to the live list made while its children
            // are handled cannot disturb the iteration.
            for (Object child : new ArrayList<>((List<?>) node)) {
                resolveRecursive(child, colours, visited);
            }
            return;
        }
        // Only classes accepted by the package prefix check are inspected further; strings,
        // library types and other objects end the descent here.
        if (!isOwnSchemaClass(node.getClass())) {
            return;
        }
        // The visited check comes after the class filter, so lists and wrappers are never tracked.
        // It stops cycles, and stops shared nodes from being resolved twice in one walk.
        if (!visited.add(node)) {
            return;
        }
        // Handle specific pattern-matched hooks first.
        
        if (node instanceof Color) {
            resolveColor((Color) node, colours);
        } else if (node instanceof CTShd) {
            resolveShading((CTShd) node, colours);
        } else if (node instanceof CTBorder) {
            resolveBorder((CTBorder) node, colours);
        } else if (node instanceof U) {
            resolveUnderline((U) node, colours);
        } else if (node instanceof RFonts) {
            // Run fonts are resolved only when a font resolver was supplied to the constructor.
            if (fontResolver != null) {
                fontResolver.resolveThemeFonts((RFonts) node);
            }
        } else if (node instanceof TextFont) {
            resolveTypeface((TextFont) node);
        } else if (node instanceof CTShapeStyle) {
            resolveShapeStyle((CTShapeStyle) node, colours);
        }
        // Scheme colours held by the node are found through its accessors by name.
        resolveSchemeColor(node, colours);

        // Recurse into every getter that returns a recursable value.
        for (Method m : findGetters(node.getClass())) {
            try {
                // Children are walked after this node's own hooks have run, using the same colours
                // and visited set.
                Object value = m.invoke(node);
                resolveRecursive(value, colours, visited);
            } catch (Exception e) {
                // A getter that throws is logged at debug level, and the walk continues with the
                // next getter.
                log.debug(node.getClass().getName() + "" + m.getName() + STRINGS[28] + e.getMessage());
            }
        }
    }

    /**
     * Whether the class lies under the package prefix that is walked, but not under the
     * excluded sub-prefix.
     */
    private static boolean isOwnSchemaClass(Class<?> c) {
        // Both prefixes come from the string table: a name must start with the first and must not
        // start with the second.
        String n = c.getName();
        if (!n.startsWith(STRINGS[5])) {
            return false;
        }
        return !n.startsWith(STRINGS[6]);
    }

    /**
     * Per-class cache of getter lists; it is accessed only inside the synchronized findGetters.
     */
    private static final Map<Class<?>, List<Method>> methodCache = new HashMap<>();

    /**
     * Keeps the public, no-argument instance methods whose names start with a table prefix, minus
     * two names that are excluded outright. A getter returning a primitive, enum, array, String,
     * Number, Boolean or Object is dropped, so parent pointers typed as Object are never followed
     * back up the tree.
     */
    private static synchronized List<Method> findGetters(Class<?> c) {
        List<Method> cached = methodCache.get(c);
        if (cached != null) return cached;
        List<Method> getters = new ArrayList<>();
        for (Method m : c.getMethods()) {
            if (m.getParameterCount() != 0) continue;
            if (Modifier.isStatic(m.getModifiers())) continue;
            String name = m.getName();
            if (!name.startsWith(STRINGS[20])) continue;
            if (name.equals(STRINGS[18])) continue;
            if (name.equals(STRINGS[21])) continue;
            Class<?> ret = m.getReturnType();
            if (ret.isPrimitive() || ret.isEnum() || ret.isArray()) continue;
            if (ret == String.class || Number.class.isAssignableFrom(ret)) continue;
            if (ret == Boolean.class || ret == Object.class) continue;
            // Return types under one table prefix are skipped unless they are List types, so
            // collections of children are still walked.
            if (ret.getName().startsWith(STRINGS[25])
                    && !List.class.isAssignableFrom(ret)) continue;
            if (ret.getName().startsWith(STRINGS[22])) continue;
		getters.add(m);
        }
        // The list is computed at most once per class, because lookup and insertion happen under
        // the same lock.
        methodCache.put(c, getters);
        return getters;
    }

    // ===== targeted hooks =====

    private static boolean isThemed(STThemeColor c) {
        // NONE is treated the same as an absent theme colour.
        return c != null && c != STThemeColor.NONE;
    }

    private void resolveColor(Color color, ThemeColors colours) {
        if (colours == null || !isThemed(color.getThemeColor())) return;
        ResolvedColor rc = WordColors.of(color, colours);
        if (rc == null) return;
        // The hex value is written before the theme attributes are cleared. Clearing tint and
        // shade as well leaves no theme modifiers on what is now a plain colour.
        color.setVal(rc.toHex());
        color.setThemeColor(null);
        color.setThemeTint(null);
        color.setThemeShade(null);
        changeCount++;
    }

    /**
     * Fill and pattern colour are resolved independently of each other, and each success counts
     * separately.
     */
    private void resolveShading(CTShd shd, ThemeColors colours) {
        if (colours == null) return;
        if (isThemed(shd.getThemeFill())) {
            ResolvedColor fill = WordColors.fill(shd, colours);
            if (fill != null) {
                shd.setFill(fill.toHex());
                shd.setThemeFill(null);
                shd.setThemeFillTint(null);
                shd.setThemeFillShade(null);
                changeCount++;
            }
        }
        if (isThemed(shd.getThemeColor())) {
            ResolvedColor pattern = WordColors.pattern(shd, colours);
            if (pattern != null) {
                shd.setColor(pattern.toHex());
                shd.setThemeColor(null);
                shd.setThemeTint(null);
                shd.setThemeShade(null);
                changeCount++;
            }
        }
    }

    private void resolveBorder(CTBorder border, ThemeColors colours) {
        if (colours == null || !isThemed(border.getThemeColor())) return;
        ResolvedColor rc = WordColors.of(border, colours);
        if (rc == null) return;
        border.setColor(rc.toHex());
        border.setThemeColor(null);
        border.setThemeTint(null);
        border.setThemeShade(null);
        changeCount++;
    }

    private void resolveUnderline(U u, ThemeColors colours) {
        if (colours == null || !isThemed(u.getThemeColor())) return;
        ResolvedColor rc = WordColors.of(u, colours);
        if (rc == null) return;
        u.setColor(rc.toHex());
        u.setThemeColor(null);
        u.setThemeTint(null);
        u.setThemeShade(null);
        changeCount++;
    }

    /**
     * A node qualifies only if it has all three methods looked up by table name: one getter taking
     * no argument, one setter taking a scheme colour and one taking an sRGB colour. If any is
     * missing, the node is skipped silently.
     */
    private void resolveSchemeColor(Object node, ThemeColors colours) {
        if (colours == null) return;
        Method getter;
        Method schemeSetter;
        Method srgbSetter;
        try {
            getter = node.getClass().getMethod(STRINGS[1]);
            schemeSetter = node.getClass().getMethod(STRINGS[7], CTSchemeColor.class);
            srgbSetter = node.getClass().getMethod(STRINGS[29], CTSRgbColor.class);
        } catch (NoSuchMethodException e) {
            return; // node doesn't have a CTSchemeColor slot
        }

        try {
            CTSchemeColor sc = (CTSchemeColor) getter.invoke(node);
            if (sc == null) return;
            // A null result means the scheme colour could not be resolved; it is logged and left
            // untouched.
            ResolvedColor rc = DrawingMLColors.resolve(sc, colours);
            if (rc == null) {
                log.debug(STRINGS[9] + sc.getVal() + STRINGS[16]);
                return;
            }
            CTSRgbColor srgb = factory.createCTSRgbColor();
            srgb.setVal(rc.toHex());
            // Transparency is kept by adding an alpha transform carrying the resolved alpha to the
            // new sRGB colour.
            if (!rc.isOpaque()) {
                CTPositiveFixedPercentage pct = factory.createCTPositiveFixedPercentage();
                pct.setVal(rc.getAlpha());
                srgb.getEGColorTransform().add(factory.createCTSRgbColorAlpha(pct));
            }
            // The sRGB colour is set before the scheme colour is cleared.
            srgbSetter.invoke(node, srgb);
            schemeSetter.invoke(node, (CTSchemeColor) null);
            changeCount++;
        } catch (Exception e) {
            log.warn(STRINGS[27] + node.getClass().getSimpleName() + STRINGS[28] + e.getMessage());
        }
    }

    /**
     * Only typefaces that start with one of two table prefixes (major or minor collection) and end
     * with one of three table suffixes (Latin, East Asian or complex script) are replaced. Every
     * other typeface returns unchanged.
     */
    private void resolveTypeface(TextFont tf) {
        String typeface = tf.getTypeface();
        if (typeface == null || !typeface.startsWith("") || fontScheme == null) {
            return;
        }
        // Pick the scheme's major or minor font collection.
        boolean isMajor = typeface.startsWith(STRINGS[24]);
        boolean isMinor = typeface.startsWith(STRINGS[3]);
        if (!isMajor && !isMinor) return;

        FontCollection family = isMajor ? fontScheme.getMajorFont() : fontScheme.getMinorFont();
        if (family == null) return;
        TextFont concrete = null;
        if (typeface.endsWith(STRINGS[14])) {
            concrete = family.getLatin();
        } else if (typeface.endsWith(STRINGS[19])) {
            concrete = family.getEa();
        } else if (typeface.endsWith(STRINGS[13])) {
            concrete = family.getCs();
        }

        // A missing or empty concrete typeface leaves the reference in place; it is logged at
        // debug level and nothing is counted.
        if (concrete != null && concrete.getTypeface() != null && !concrete.getTypeface().isEmpty()) {
            tf.setTypeface(concrete.getTypeface());
        } else {
            log.debug(STRINGS[8] + typeface + STRINGS[10]);
            return;
        }
        // The panose value is copied along with the typeface, so any panose that no longer matches
        // the new typeface is replaced.
        tf.setPanose(concrete.getPanose());
        changeCount++;
    }

    /**
     * Each fill, line and effect reference with a non-zero index is handled in one of two ways. If
     * the shape already has its own value of that kind, the index is just zeroed. Otherwise a deep
     * copy of the matching format-scheme entry is resolved and written into the shape properties.
     */
    private void resolveShapeStyle(CTShapeStyle shapeStyle, ThemeColors colours) {
        if (colours == null) return;
        Object scheme = colours.getFormatScheme();
        if (scheme == null) return;

        // The shape properties are read from the style's parent.
        Object parent = shapeStyle.getParent();
        // Without a parent there are no shape properties to write to, so the style is left
        // unchanged.
        if (parent == null) return;

        CTShapeProperties sp;
        try {
            // The shape properties are read through a getter named in the string table; a value of
            // any other type aborts the hook.
            Method getSpPrMethod = parent.getClass().getMethod(STRINGS[4]);
            Object spPr = getSpPrMethod.invoke(parent);
            if (spPr != null && !(spPr instanceof CTShapeProperties)) {
                return;
            }
            sp = (CTShapeProperties) spPr;
            if (sp == null) {
            	// Absent shape properties are created and attached through the matching setter so
            	// the theme values have somewhere to go.
            	sp = factory.createCTShapeProperties();
            	parent.getClass().getMethod(STRINGS[11], CTShapeProperties.class).invoke(parent, sp);
            }
        } catch (Exception e) {
            log.debug(STRINGS[26] + parent.getClass().getSimpleName() + STRINGS[0] + e.getMessage());
            return;
        }

        CTStyleMatrix formatScheme = colours.getFormatScheme();

        // 1. FillRef
        CTStyleMatrixReference fillRef = shapeStyle.getFillRef();
        // An index of zero means no reference, and every branch below also zeroes the index once
        // the reference is settled.
        if (fillRef != null && fillRef.getIdx() != 0L) {
            // The shape's own fill wins; the reference is dropped without counting a change.
            if (hasFill(sp)) {
            	fillRef.setIdx(0L);
            } else {
                StyleFill fr = DrawingMLColors.fillReference(fillRef, colours);
                // The placeholder colour is the colour carried by the reference itself, so
                // placeholder colours inside the copied fill take that colour.
                ThemeColors withPh = colours.withPlaceholder(DrawingMLColors.resolve(fillRef, colours));
                boolean applied = false;
                if (fr.getKind() == StyleFill.Kind.NONE) {
                    sp.setNoFill(factory.createCTNoFillProperties());
                    applied = true;
                } else if (fr.getFill() != null) {
                	// Working on a deep copy keeps the theme's format scheme unchanged and lets
                	// the same entry be reused by later shapes.
                	Object copy = XmlUtils.deepCopy(fr.getFill());
                    resolveRecursive(copy, withPh, Collections.newSetFromMap(new IdentityHashMap<>()));
                    applied = applyFill(sp, copy);
                }
                // The index is cleared only when a fill was actually applied; a blip fill, for
                // example, leaves the reference in place.
                if (applied) {
                	fillRef.setIdx(0L);
                    changeCount++;
                }
            }
        }

        // 2. LnRef
        CTStyleMatrixReference lnRef = shapeStyle.getLnRef();
        if (lnRef != null && lnRef.getIdx() != 0L) {
            CTLineProperties own = sp.getLn();
            // An own line counts as having a fill if any of its four fill properties is set; in
            // that case the theme line is not used.
            if (own != null && (own.getNoFill() != null || own.getSolidFill() != null
                    || own.getGradFill() != null || own.getPattFill() != null)) {
            	lnRef.setIdx(0L);
            } else if (formatScheme.getLnStyleLst() != null) {
                List<CTLineProperties> outlines = formatScheme.getLnStyleLst().getLn();
                // Indexes are one-based: index 1 selects entry 0, while index 3 against a
                // two-entry list is out of range and leaves the reference untouched.
                int li = (int) lnRef.getIdx() - 1;
                if (li >= 0 && li < outlines.size()) {
                    CTLineProperties clone = XmlUtils.deepCopy(outlines.get(li));
                    resolveRecursive(clone, colours.withPlaceholder(DrawingMLColors.resolve(lnRef, colours)), Collections.newSetFromMap(new IdentityHashMap<>()));
                    if (own != null) {
                        // the shape's own line keeps its settings and takes the theme line's fill
                        own.setNoFill(clone.getNoFill());
                        own.setSolidFill(clone.getSolidFill());
                        own.setGradFill(clone.getGradFill());
                        own.setPattFill(clone.getPattFill());
                    } else {
                        // With no own line, the whole resolved theme line becomes the shape's
                        // line.
                        sp.setLn(clone);
                    }
                    lnRef.setIdx(0L);
                    changeCount++;
                }
            }
        }

        // 3. EffectRef
        CTStyleMatrixReference efRef = shapeStyle.getEffectRef();

        if (efRef != null && efRef.getIdx() != 0L) {
            // An own effect list or effect DAG wins over the referenced effect style.
            if (sp.getEffectLst() != null || sp.getEffectDag() != null) {
                efRef.setIdx(0L);
            } else if (formatScheme.getEffectStyleLst() != null) {
                List<CTEffectStyleItem> effects = formatScheme.getEffectStyleLst().getEffectStyle();
                // Same one-based mapping as for lines; out-of-range indexes leave the reference in
                // place.
                int ei = (int) efRef.getIdx() - 1;
                if (ei >= 0 && ei < effects.size()) {
                    CTEffectStyleItem clone = XmlUtils.deepCopy(effects.get(ei));
                    resolveRecursive(clone, colours.withPlaceholder(DrawingMLColors.resolve(efRef, colours)), Collections.newSetFromMap(new IdentityHashMap<>()));
                    if (clone.getEffectLst() != null) {
                        sp.setEffectLst(clone.getEffectLst());
                    } else if (clone.getEffectDag() != null) {
                        sp.setEffectDag(clone.getEffectDag());
                    } else {
                        // An entry with neither list nor DAG still produces an explicit empty
                        // effect list, so the shape states no effects instead of relying on the
                        // reference.
                        sp.setEffectLst(factory.createCTEffectList());
                    }
                    // Copy 3D settings from the effect style where the shape has none.
                    if (sp.getScene3D() == null && clone.getScene3D() != null) {
                        sp.setScene3D(clone.getScene3D());
                    }
                    if (sp.getSp3D() == null && clone.getSp3D() != null) {
                        sp.setSp3D(clone.getSp3D());
                    }
                    efRef.setIdx(0L);
                    changeCount++;
                }
            }
        }

        // 4. FontRef
        if (shapeStyle.getFontRef() != null) {
            // font references are not resolved here
        }
    }

    /**
     * Any of the six fill kinds counts as an explicit fill.
     */
    private static boolean hasFill(CTShapeProperties sp) {
        return sp.getNoFill() != null
                || sp.getSolidFill() != null
                || sp.getGradFill() != null
                || sp.getBlipFill() != null
                || sp.getPattFill() != null
                || sp.getGrpFill() != null;
    }

    /**
     * Returns whether the fill was applied; only solid, gradient and pattern fills are, and blip
     * or unknown fills return false.
     */
    private static boolean applyFill(CTShapeProperties sp, Object fill) {
        if (fill instanceof CTSolidColorFillProperties) {
            sp.setSolidFill((CTSolidColorFillProperties) fill); return true;
        } else if (fill instanceof CTGradientFillProperties) {
            sp.setGradFill((CTGradientFillProperties) fill); return true;
        } else if (fill instanceof CTPatternFillProperties) {
            sp.setPattFill((CTPatternFillProperties) fill); return true;
        } else if (fill instanceof CTBlipFillProperties) {
            // blip fills are not applied
            return false;
        }
        return false;
    }

    // ===== string table =====

    /**
     * Decodes the chunks of {@code encoded} into {@code out} from {@code index} on and returns
     * the next free index. The first chunk has length {@code firstLength}; every later chunk
     * is preceded by a character holding its length.
     */
    private static int decodeChunks(String encoded, int firstLength, String[] out, int index) {
        // The length character sits between chunks and belongs to neither. For example, with a
        // first length of 3 and a length character holding 2 in an 6-character string, chunk one
        // is characters 0 to 2, character 3 is the length, chunk two is characters 4 and 5, and
        // the loop stops at position 6.
        int length = encoded.length();
        int chunkLength = firstLength;
        int pos = -1;
        while (true) {
            pos++;
            out[index++] = decode(encoded.substring(pos, pos + chunkLength));
            pos += chunkLength;
            if (pos >= length) {
                return index;
            }
            chunkLength = encoded.charAt(pos);
        }
    }

    private static String decode(String chunk) {
        char[] chars = chunk.toCharArray();
        for (int k = 0; k < chars.length; k++) {
            // Each character is XORed with a key that depends only on its position within the
            // chunk, so applying the same step twice gives back the input.
            chars[k] = (char) (chars[k] ^ keyAt(k));
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }

    private static int keyAt(int index) {
        // The key repeats every seven positions: position 7 gets the same key as position 0.
        switch (index % 7) {
            case 0:
                return 29;
            case 1:
                return 38;
            case 2:
                return 5;
            case 3:
                return 120;
            case 4:
                return 68;
            case 5:
                return 78;
            default:
                return 32;
        }
    }
}
