package com.seltario.merge;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;

import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.events.JobIdentifier;
import org.docx4j.events.WellKnownJobTypes;
import org.docx4j.model.table.TableContextTracker;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.CustomXmlDataStoragePart;
import org.docx4j.openpackaging.parts.DrawingML.Chart;
import org.docx4j.openpackaging.parts.JaxbXmlPart;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.ThemePart;
import org.docx4j.openpackaging.parts.WordprocessingML.CommentsPart;
import org.docx4j.openpackaging.parts.WordprocessingML.DocumentSettingsPart;
import org.docx4j.openpackaging.parts.WordprocessingML.EndnotesPart;
import org.docx4j.openpackaging.parts.WordprocessingML.FooterPart;
import org.docx4j.openpackaging.parts.WordprocessingML.FootnotesPart;
import org.docx4j.openpackaging.parts.WordprocessingML.HeaderPart;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.openpackaging.parts.WordprocessingML.NumberingDefinitionsPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.docx4j.wml.CTDataBinding;
import org.docx4j.wml.CTEndnotes;
import org.docx4j.wml.CTFootnotes;
import org.docx4j.wml.CTFtnEdn;
import org.docx4j.wml.CTFtnEdnRef;
import org.docx4j.wml.CommentRangeEnd;
import org.docx4j.wml.CommentRangeStart;
import org.docx4j.wml.Comments;
import org.docx4j.wml.FooterReference;
import org.docx4j.wml.HeaderReference;
import org.docx4j.wml.Numbering;
import org.docx4j.wml.P;
import org.docx4j.wml.R;
import org.docx4j.wml.SdtElement;
import org.docx4j.wml.SectPr;
import org.docx4j.wml.Style;
import org.docx4j.wml.Styles;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * Builds a merged document from ranges of blocks: the first range's document
 * sets the merged document up, and each range is appended with its styles,
 * lists, fonts, headers and footers, notes, comments and the other parts its
 * content refers to, renamed where they clash with those already merged.
 */
public class DocumentBuilder {

	protected static Logger log = LoggerFactory.getLogger(DocumentBuilder.class);

	/** The root of OpenDoPE answers, the custom XML that answers of each range are collected from. */
	private static final String ANSWERS_NAMESPACE = "http://opendope.org/answers";

	/** An attribute in the relationships namespace (r:id, r:embed, r:link, ...) and its value. */
	private static final Pattern RELATIONSHIP_ID = Pattern.compile("(\\sr:(?:id|embed|link|pict|dm|lo|qs|cs)=\")([^\"]*)(\")");

	protected WordprocessingMLPackage pkgInProgress;

	/** Whether each range's doc defaults are baked into its root styles, and the doc defaults and doc grid go. */
	protected boolean removeDocDefaults;

	protected FontTableMerger fontTableMerger;

	protected AnswerDocRegistry answerDocRegistry;

	/** Whether {@code finish()} replaces the content of content controls that have the same tag. */
	protected boolean sdtReplaceEnabled;

	/** What the merge's events are published for. */
	protected JobIdentifier eventSource = WellKnownJobTypes.MERGE;

	private final StyleMerger styleMerger = new StyleMerger();

	private final NumberingMerger numberingMerger = new NumberingMerger();

	private final ParaIdAssigner paraIdAssigner = new ParaIdAssigner();

	/**
	 * Collects the hyperlinks of a part, whose bookmark anchors and relationship
	 * targets are renamed when a bookmark is.
	 */
	static class HyperlinkHolder extends TraversalUtil.CallbackImpl {

		final JaxbXmlPart<?> part;

		final List<Object> hyperlinks = new ArrayList<>();

		HyperlinkHolder(JaxbXmlPart<?> part) {
			this.part = part;
		}

		@Override
		public List<Object> apply(Object o) {
			if (o instanceof P.Hyperlink) {
				hyperlinks.add(o);
			}
			return null;
		}
	}

	/** Collects the comment ids that content refers to. */
	private static class CommentIdCollector extends TraversalUtil.CallbackImpl {

		final List<Object> refs = new ArrayList<>();

		@Override
		public List<Object> apply(Object o) {
			if (o instanceof CommentRangeStart || o instanceof CommentRangeEnd || o instanceof R.CommentReference) {
				refs.add(o);
			}
			return null;
		}
	}

	/**
	 * Sets whether {@code finish()} replaces the content of content controls that
	 * have the same tag.
	 */
	public void setSdtReplaceEnabled(boolean sdtReplaceEnabled) {
		this.sdtReplaceEnabled = sdtReplaceEnabled;
	}

	/**
	 * @return a new package, whose parts the first range's document will set up
	 */
	protected WordprocessingMLPackage createPackage() throws InvalidFormatException {
		return WordprocessingMLPackage.createPackage();
	}

	/**
	 * Sets the merged document up from the first range's document: its settings,
	 * theme, font table (with embedded fonts), an empty list of numberings and
	 * styles that hold only its doc defaults (none where they are removed).
	 */
	protected void initPackage(WordprocessingMLPackage first) throws InvalidFormatException {
		MainDocumentPart source = first.getMainDocumentPart();
		MainDocumentPart target = pkgInProgress.getMainDocumentPart();

		DocumentSettingsPart settings = source.getDocumentSettingsPart();
		if (settings != null) {
			target.getDocumentSettingsPart(true).setJaxbElement(XmlUtils.deepCopy(settings.getJaxbElement()));
		}
		ThemePart theme = ThemeFontResolver.getThemePart2(first);
		if (theme != null) {
			target.addTargetPart(PartCloner.copyJaxbXmlPart(theme));
		}
		if (source.getFontTablePart() != null) {
			fontTableMerger.embedFonts(source.getFontTablePart());
		}

		NumberingDefinitionsPart numbering = new NumberingDefinitionsPart();
		numbering.setJaxbElement(new Numbering());
		target.addTargetPart(numbering);
		numberingMerger.setNumbering(numbering.getJaxbElement());

		Styles styles = new Styles();
		Styles firstStyles = source.getStyleDefinitionsPart() == null ? null
				: source.getStyleDefinitionsPart().getJaxbElement();
		if (firstStyles != null) {
			styles.setLatentStyles(XmlUtils.deepCopy(firstStyles.getLatentStyles()));
			if (!removeDocDefaults) {
				styles.setDocDefaults(XmlUtils.deepCopy(firstStyles.getDocDefaults()));
			}
		}
		target.getStyleDefinitionsPart(true).setJaxbElement(styles);
	}

	/**
	 * Appends a range to the merged document.
	 *
	 * @param range the range
	 * @param last whether it is the last range: its document's section
	 *            properties become the merged document's
	 */
	protected void appendBlockRange(BlockRange range, boolean last) throws Docx4JException {
		WordprocessingMLPackage source = range.getUnderlyingPkg();
		MainDocumentPart sourceMain = source.getMainDocumentPart();
		MainDocumentPart target = pkgInProgress.getMainDocumentPart();
		List<Object> content = range.getContents();

		// the parts the content and its section refer to: copied, their ids rewritten
		SectPr sectPr = sourceMain.getJaxbElement().getBody().getSectPr() == null ? null
				: XmlUtils.deepCopy(sourceMain.getJaxbElement().getBody().getSectPr());
		List<Part> copied = new ArrayList<>();
		List<Object> holders = new ArrayList<>(content);
		if (sectPr != null) {
			holders.add(sectPr);
		}
		Map<String, String> relIds = copyRelationships(sourceMain, target, holders, copied);
		for (int i = 0; i < content.size(); i++) {
			content.set(i, rewriteIds(content.get(i), relIds));
		}
		sectPr = sectPr == null ? null : (SectPr) rewriteIds(sectPr, relIds);

		HeaderFooterCollector hfc = new HeaderFooterCollector();
		TraversalFactory.newTraversal(content, hfc);
		if (sectPr != null) {
			TraversalFactory.newTraversal(List.of(sectPr), hfc);
		}
		Map<String, HeaderPart> headers = new LinkedHashMap<>();
		for (HeaderReference ref : hfc.headers) {
			headers.put(ref.getId(), (HeaderPart) target.getRelationshipsPart().getPart(ref.getId()));
		}
		Map<String, FooterPart> footers = new LinkedHashMap<>();
		for (FooterReference ref : hfc.footers) {
			footers.put(ref.getId(), (FooterPart) target.getRelationshipsPart().getPart(ref.getId()));
		}

		// notes and comments
		List<Object> notes = new ArrayList<>();
		FootnoteEndnoteCollector fec = new FootnoteEndnoteCollector();
		TraversalFactory.newTraversal(content, fec);
		copyNotes(sourceMain, target, fec, notes, copied);
		copyComments(sourceMain, target, content, notes, copied);

		// everything that holds content of the range
		List<Object> all = new ArrayList<>(content);
		for (HeaderPart h : headers.values()) {
			all.add(h.getContent());
		}
		for (FooterPart f : footers.values()) {
			all.add(f.getContent());
		}
		all.addAll(notes);

		// theme: where the themes differ, the range's theme references are made concrete
		ThemeFontResolver sourceFonts = new ThemeFontResolver(ThemeFontResolver.getThemePart2(source),
				ThemeFontResolver.getThemeFontLang2(source));
		boolean themesDiffer = ThemeFontResolver.themesDiffer(range, pkgInProgress);
		ThemeFlattener flattener = themesDiffer ? new ThemeFlattener(range, sourceFonts) : null;

		// styles
		Styles sourceStyles = sourceMain.getStyleDefinitionsPart() == null ? new Styles()
				: XmlUtils.deepCopy(sourceMain.getStyleDefinitionsPart().getJaxbElement());
		if (flattener != null) {
			flattener.resolve(all);
			flattener.resolve(sourceStyles);
			for (Part part : copied) {
				if (part instanceof Chart) {
					// the part is moved into the merged document: its own colour map applies
					flattener.resolveChart((Chart) part, (Chart) part);
				}
			}
		}
		if (removeDocDefaults) {
			new StyleApplier(source, sourceFonts).applyStyles(sourceStyles);
			if (sectPr != null) {
				sectPr.setDocGrid(null);
			}
		}
		if (StyleMerger.findDefaultStyle(sourceStyles, "paragraph") == null) {
			styleMerger.addDefaultStyle(sourceStyles, range.number);
		}
		String defaultStyleId = StyleMerger.findDefaultStyle(sourceStyles, "paragraph").getStyleId();
		Style defaultTableStyle = StyleMerger.findDefaultStyle(sourceStyles, "table");
		Styles targetStyles = target.getStyleDefinitionsPart().getJaxbElement();
		Map<String, String> styleIds = styleMerger.mergeStyles(range.getStyleHandler(), sourceStyles, targetStyles,
				source, range.number);
		StyleMerger.StyleIdRewriter rewriter = new StyleMerger.StyleIdRewriter();
		rewriter.styleIdMap = styleIds;
		rewriter.defaultStyleId = defaultStyleId;
		rewriter.tableStyle = defaultTableStyle;
		rewriter.fontMapper = themesDiffer ? sourceFonts : null;
		rewriter.indexStyles(targetStyles);
		TraversalFactory.newTraversal(all, rewriter);

		// styles of paragraphs and runs in table cells
		StyleMerger2.TableStyleTracker tracker = new StyleMerger2.TableStyleTracker(
				TableContextTracker.propertyResolver(pkgInProgress));
		tracker.defaultStyleId = styleIds.getOrDefault(defaultStyleId, defaultStyleId);
		tracker.setStyles(targetStyles);
		tracker.indexStyles(targetStyles);
		tracker.setStylePrefix(String.valueOf(range.number));
		tracker.setGeneratedStyles(new HashSet<>());
		TraversalFactory.newTraversal(content, tracker);

		// numbering, with its picture bullets
		if (sourceMain.getNumberingDefinitionsPart() != null) {
			Numbering targetNumbering = target.getNumberingDefinitionsPart().getJaxbElement();
			int bullets = targetNumbering.getNumPicBullet().size();
			int lists = targetNumbering.getAbstractNum().size();
			Map<BigInteger, BigInteger> numIds = numberingMerger.mergeNumbering(
					XmlUtils.deepCopy(sourceMain.getNumberingDefinitionsPart().getJaxbElement()), pkgInProgress,
					range.getNumberingHandler());
			BulletImageCopier.copyBulletImages(source,
					new ArrayList<>(targetNumbering.getNumPicBullet().subList(bullets,
							targetNumbering.getNumPicBullet().size())),
					pkgInProgress, target.getNumberingDefinitionsPart());
			numberingMerger.remapStyleNumIds(sourceStyles, numIds);
			NumberingMerger.NumIdRemapCallback numIdRemap = new NumberingMerger.NumIdRemapCallback();
			numIdRemap.numIdMap = numIds;
			TraversalFactory.newTraversal(all, numIdRemap);
			Numbering added = new Numbering();
			added.getAbstractNum().addAll(
					targetNumbering.getAbstractNum().subList(lists, targetNumbering.getAbstractNum().size()));
			numberingMerger.remapLevelStyles(added, styleIds);
		}

		// fonts
		if (sourceMain.getFontTablePart() != null) {
			if (fontTableMerger.fontTablePart == null) {
				// the first font table of the merge: the documents before had none
				fontTableMerger.embedFonts(sourceMain.getFontTablePart());
			} else {
				fontTableMerger.mergeFonts(sourceMain.getFontTablePart());
			}
		}

		// bookmarks and other ids made unique, paragraph ids assigned
		try {
			RangeMerger rangeMerger = new RangeMerger();
			rangeMerger.contentPart = target;
			rangeMerger.mergeRanges(range, headers, footers);
		} catch (Docx4JException e) {
			throw e;
		} catch (Exception e) {
			throw new Docx4JException(e.getMessage(), e);
		}
		paraIdAssigner.assignParaIds(content);

		// answers
		Map<QName, Document> answers = new HashMap<>();
		Map<String, QName> answerRoots = new HashMap<>();
		for (Part part : source.getParts().getParts().values()) {
			if (part instanceof CustomXmlDataStoragePart) {
				Document doc = ((CustomXmlDataStoragePart) part).getData().getDocument();
				if (doc != null && ANSWERS_NAMESPACE.equals(doc.getDocumentElement().getNamespaceURI())) {
					OpenDoPeRegistration.register(answers, new ByteArrayInputStream(
							XmlUtils.w3CDomNodeToString(doc).getBytes(StandardCharsets.UTF_8)));
					if (((CustomXmlDataStoragePart) part).getItemId() != null) {
						answerRoots.put(((CustomXmlDataStoragePart) part).getItemId().toLowerCase(), new QName(
								doc.getDocumentElement().getNamespaceURI(), doc.getDocumentElement().getLocalName()));
					}
				}
			}
		}
		Map<QName, String> answerItemIds = new HashMap<>();
		for (Map.Entry<QName, Document> entry : answers.entrySet()) {
			answerItemIds.put(entry.getKey(), answerDocRegistry.add(entry.getValue()).getItemId());
		}
		// the bindings that named the source's answer part name the merged one
		TraversalFactory.newTraversal(all, new TraversalUtil.CallbackImpl() {
			@Override
			public List<Object> apply(Object o) {
				CTDataBinding binding = o instanceof SdtElement && ((SdtElement) o).getSdtPr() != null
						? ((SdtElement) o).getSdtPr().getDataBinding() : null;
				QName root = binding == null || binding.getStoreItemID() == null ? null
						: answerRoots.get(binding.getStoreItemID().toLowerCase());
				if (root != null) {
					binding.setStoreItemID(answerItemIds.get(root));
				}
				return null;
			}
		});

		// sections: a range's section ends with it, but for the last, whose section is the document's
		if (last) {
			target.getJaxbElement().getBody().setSectPr(sectPr);
		} else if (sectPr != null) {
			Object lastBlock = content.isEmpty() ? null : content.get(content.size() - 1);
			P p = lastBlock instanceof P && (((P) lastBlock).getPPr() == null || ((P) lastBlock).getPPr().getSectPr() == null)
					? (P) lastBlock : null;
			if (p == null) {
				// a table or the like ends the range: a paragraph after it carries the section
				p = XmlUtils.deepCopy(ParagraphCache.getParagraph());
				content.add(p);
			}
			if (p.getPPr() == null) {
				p.setPPr(new org.docx4j.wml.PPr());
			}
			p.getPPr().setSectPr(sectPr);
		}
		target.getContent().addAll(content);

		if (last) {
			new TrimResources().trim(pkgInProgress);
		}
	}

	/**
	 * Copies the parts that the holders (blocks, a section) refer to (through
	 * r:id, r:embed and the like) from the source part (the document, its notes
	 * or comments) to the target, with the parts they refer to in turn.
	 *
	 * @return the source relationship ids mapped to the target's
	 */
	private Map<String, String> copyRelationships(Part source, Part target, List<Object> holders, List<Part> copied)
			throws Docx4JException {
		Map<String, String> ids = new HashMap<>();
		RelationshipsPart sourceRels = source.getRelationshipsPart();
		if (sourceRels == null) {
			return ids;
		}
		target.getRelationshipsPart(true);
		PartCloner cloner = new PartCloner();
		for (Object holder : holders) {
			Matcher m = RELATIONSHIP_ID.matcher(XmlUtils.marshaltoString(holder, true, false));
			while (m.find()) {
				String id = m.group(2);
				Relationship rel = sourceRels.getRelationshipByID(id);
				if (rel == null || ids.containsKey(id)) {
					continue;
				}
				if ("External".equals(rel.getTargetMode())) {
					Relationship external = XmlUtils.deepCopy(rel, org.docx4j.jaxb.Context.jcRelationships);
					external.setId(target.getRelationshipsPart().getNextId());
					target.getRelationshipsPart().addRelationship(external);
					ids.put(id, external.getId());
					continue;
				}
				Part part = sourceRels.getPart(rel);
				Relationship added;
				if (part.getPackage() == pkgInProgress) {
					// merged already, with an earlier range of the same document
					added = target.addTargetPart(part, RelationshipsPart.AddPartBehaviour.REUSE_EXISTING);
				} else {
					added = cloner.mergeRelationship(part, pkgInProgress, target);
					cloner.mergePart(part, pkgInProgress);
					copied.add(part);
				}
				ids.put(id, added.getId());
			}
		}
		return ids;
	}

	/** @return the object with its relationship ids mapped, unchanged where none is */
	private static Object rewriteIds(Object o, Map<String, String> ids) throws Docx4JException {
		if (ids.isEmpty()) {
			return o;
		}
		String xml = XmlUtils.marshaltoString(o, true, false);
		Matcher m = RELATIONSHIP_ID.matcher(xml);
		StringBuilder out = new StringBuilder();
		boolean changed = false;
		while (m.find()) {
			String mapped = ids.get(m.group(2));
			changed |= mapped != null;
			m.appendReplacement(out, Matcher.quoteReplacement(
					m.group(1) + (mapped == null ? m.group(2) : mapped) + m.group(3)));
		}
		m.appendTail(out);
		if (!changed) {
			return o;
		}
		try {
			return XmlUtils.unmarshalString(out.toString());
		} catch (jakarta.xml.bind.JAXBException e) {
			throw new Docx4JException(e.getMessage(), e);
		}
	}

	/** Copies the footnotes and endnotes the content refers to, with new ids and the parts they refer to. */
	private void copyNotes(MainDocumentPart source, MainDocumentPart target, FootnoteEndnoteCollector fec,
			List<Object> notes, List<Part> copied) throws Docx4JException {
		if (!fec.footnotes.isEmpty() && source.getFootnotesPart() != null) {
			if (target.getFootnotesPart() == null) {
				FootnotesPart part = new FootnotesPart();
				CTFootnotes separators = new CTFootnotes();
				for (CTFtnEdn note : source.getFootnotesPart().getJaxbElement().getFootnote()) {
					if (note.getType() != null) {
						separators.getFootnote().add(XmlUtils.deepCopy(note));
					}
				}
				part.setJaxbElement(separators);
				target.addTargetPart(part);
			}
			int from = notes.size();
			copyNotes(source.getFootnotesPart().getJaxbElement().getFootnote(),
					target.getFootnotesPart().getJaxbElement().getFootnote(), fec.footnotes, notes);
			carryRelationships(source.getFootnotesPart(), target.getFootnotesPart(), notes.subList(from, notes.size()),
					copied);
		}
		if (!fec.endnotes.isEmpty() && source.getEndNotesPart() != null) {
			if (target.getEndNotesPart() == null) {
				EndnotesPart part = new EndnotesPart();
				CTEndnotes separators = new CTEndnotes();
				for (CTFtnEdn note : source.getEndNotesPart().getJaxbElement().getEndnote()) {
					if (note.getType() != null) {
						separators.getEndnote().add(XmlUtils.deepCopy(note));
					}
				}
				part.setJaxbElement(separators);
				target.addTargetPart(part);
			}
			int from = notes.size();
			copyNotes(source.getEndNotesPart().getJaxbElement().getEndnote(),
					target.getEndNotesPart().getJaxbElement().getEndnote(), fec.endnotes, notes);
			carryRelationships(source.getEndNotesPart(), target.getEndNotesPart(), notes.subList(from, notes.size()),
					copied);
		}
	}

	private static void copyNotes(List<CTFtnEdn> source, List<CTFtnEdn> target, Map<BigInteger, CTFtnEdnRef> refs,
			List<Object> notes) {
		BigInteger next = BigInteger.ONE;
		for (CTFtnEdn note : target) {
			next = next.max(note.getId().add(BigInteger.ONE));
		}
		for (CTFtnEdn note : source) {
			CTFtnEdnRef ref = refs.get(note.getId());
			if (ref != null) {
				CTFtnEdn copy = XmlUtils.deepCopy(note);
				copy.setId(next);
				ref.setId(next);
				target.add(copy);
				notes.add(copy);
				next = next.add(BigInteger.ONE);
			}
		}
	}

	/**
	 * Copies the comments the content refers to (its comment ranges and
	 * references), with new ids and the parts they refer to.
	 */
	private void copyComments(MainDocumentPart source, MainDocumentPart target, List<Object> content,
			List<Object> notes, List<Part> copied) throws Docx4JException {
		CommentsPart sourceComments = source.getCommentsPart();
		if (sourceComments == null) {
			return;
		}
		CommentIdCollector collector = new CommentIdCollector();
		TraversalFactory.newTraversal(content, collector);
		if (collector.refs.isEmpty()) {
			return;
		}
		if (target.getCommentsPart() == null) {
			CommentsPart part = new CommentsPart();
			part.setJaxbElement(new Comments());
			target.addTargetPart(part);
		}
		List<Comments.Comment> targetComments = target.getCommentsPart().getJaxbElement().getComment();
		int from = notes.size();
		BigInteger next = BigInteger.ZERO;
		for (Comments.Comment comment : targetComments) {
			next = next.max(comment.getId().add(BigInteger.ONE));
		}
		Set<BigInteger> referenced = new HashSet<>();
		for (Object ref : collector.refs) {
			referenced.add(ref instanceof CommentRangeStart ? ((CommentRangeStart) ref).getId()
					: ref instanceof CommentRangeEnd ? ((CommentRangeEnd) ref).getId()
					: ((R.CommentReference) ref).getId());
		}
		Map<BigInteger, BigInteger> ids = new HashMap<>();
		for (Comments.Comment comment : sourceComments.getJaxbElement().getComment()) {
			if (!referenced.contains(comment.getId())) {
				continue;
			}
			Comments.Comment copy = XmlUtils.deepCopy(comment);
			copy.setId(next);
			ids.put(comment.getId(), next);
			targetComments.add(copy);
			notes.add(copy);
			next = next.add(BigInteger.ONE);
		}
		carryRelationships(sourceComments, target.getCommentsPart(), notes.subList(from, notes.size()), copied);
		for (Object ref : collector.refs) {
			if (ref instanceof CommentRangeStart) {
				((CommentRangeStart) ref).setId(ids.get(((CommentRangeStart) ref).getId()));
			} else if (ref instanceof CommentRangeEnd) {
				((CommentRangeEnd) ref).setId(ids.get(((CommentRangeEnd) ref).getId()));
			} else {
				((R.CommentReference) ref).setId(ids.get(((R.CommentReference) ref).getId()));
			}
		}
	}

	/**
	 * Copies the parts that copied notes or comments refer to from the source
	 * part that held them to the target, and rewrites the ids in their blocks.
	 */
	private void carryRelationships(Part source, Part target, List<Object> copies, List<Part> copied)
			throws Docx4JException {
		for (Object copy : copies) {
			List<Object> blocks = copy instanceof CTFtnEdn ? ((CTFtnEdn) copy).getContent()
					: ((Comments.Comment) copy).getContent();
			Map<String, String> ids = copyRelationships(source, target, blocks, copied);
			for (int i = 0; i < blocks.size(); i++) {
				blocks.set(i, rewriteIds(blocks.get(i), ids));
			}
		}
	}
}
