/*
 * Pairs each alt chunk with the section properties that govern it, by walking the content tree
 * with a shared current sectPr. The constructor seeds that state from the main document's sectPr.
 * walkJAXBElements visits each child list from last to first and calls apply on each node before
 * descending into it. A paragraph carrying a sectPr replaces the current one, and each alt chunk
 * is recorded with whatever is current at that point. Because the state is one field shared by the
 * whole walk, a sectPr found inside a nested container also applies to earlier siblings of the
 * outer list. Sections are therefore stored in reverse document order.
 */
package com.seltario.merge.altchunk;

import jakarta.xml.bind.JAXBElement;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.wml.CTAltChunk;
import org.docx4j.wml.SectPr;
import org.jvnet.jaxb2_commons.ppp.Child;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AltChunkSectionWalker  extends TraversalUtil.CallbackImpl {

	protected static Logger log = LoggerFactory.getLogger(AltChunkSectionWalker.class);

	static class AltChunkSection {

		private CTAltChunk chunk;

		public CTAltChunk getChunk() {
			return chunk;
		}

		public AltChunkSection(CTAltChunk chunk, SectPr sectPr){

			this.chunk = chunk;
			this.sectPr = sectPr;
		}

		private SectPr sectPr;
		public SectPr getSectPr() {
			return sectPr;
		}
	}

	private List<AltChunkSection> sections = new ArrayList<AltChunkSection>();

	private static final String[] STRINGS;

	static {
		// Eleven entries are produced in total, used as log text and as the section type value.
		String[] decoded = new String[11];
		int index = 0;
		// Two packed streams; each segment after the first is prefixed by its length
		String[] packed = { "", "" };
		int[] firstLengths = { 12, 19 };
		for (int stream = 0; stream < packed.length; stream++) {
			String s = packed[stream];
			int length = s.length();
			int segmentLength = firstLengths[stream];
			int pos = 0;
			while (true) {
				char[] chars = s.substring(pos, pos + segmentLength).toCharArray();
				for (int j = 0; j < chars.length; j++) {
					// Each char is XORed with a repeating key of period 7 chosen by its position
					// within the segment, so the key restarts at 0 for every segment.
					chars[j] = (char) (chars[j] ^ keyAt(j));
				}
				decoded[index++] = new String(chars).intern();
				pos += segmentLength;
				if (pos >= length) {
					break;
				}
				// The char following each segment is read as a number, the length of the next
				// segment, not as text.
				segmentLength = s.charAt(pos);
				pos++;
			}
		}
		STRINGS = decoded;
	}

	private static int keyAt(int position) {
		switch (position % 7) {
			case 0:
				return 14;
			case 1:
				return 94;
			case 2:
				return 120;
			case 3:
				return 19;
			case 4:
				return 61;
			case 5:
				return 68;
			default:
				return 115;
		}
	}

	public AltChunkSectionWalker(SectPr mainDocumentSectPr) {

		// If present, the main document's SectPr applies to alt chunks
		// until another sectPr is encountered. If there
		// is none, default margins of 1" are used.
		this.sectPr = normalizeSectPr(mainDocumentSectPr);

	}

	public List<AltChunkSection> getSections() {
		return sections;
	}

	private SectPr sectPr;
	/**
	 * Builds a fresh SectPr holding only a type and page margins, so other settings of the source
	 * section are not carried over. The margins are deep-copied, so later edits to the result
	 * never touch the source document.
	 */
	private SectPr normalizeSectPr(SectPr sectPr) {

		SectPr result = new SectPr();

		SectPr.Type docxType = new SectPr.Type();
		docxType.setVal(STRINGS[4]);
		result.setType(docxType);

		if (sectPr!=null
				&& sectPr.getPgMar()!=null ) {
			result.setPgMar(
					XmlUtils.deepCopy(sectPr.getPgMar()));
		} else {
			// Default to 1" on all sides
			SectPr.PgMar pgMar= Context.getWmlObjectFactory().createSectPrPgMar();
			result.setPgMar(pgMar);

			// Margins are in twentieths of a point: 1440 is 1 inch, and 720 puts the header and
			// footer half an inch from the edge.
			pgMar.setLeft(BigInteger.valueOf(1440));
			pgMar.setRight(BigInteger.valueOf(1440));
			pgMar.setTop(BigInteger.valueOf(1440));
			pgMar.setBottom(BigInteger.valueOf(1440));
			pgMar.setGutter(BigInteger.valueOf(0));
			pgMar.setHeader(BigInteger.valueOf(720));
			pgMar.setFooter(BigInteger.valueOf(720));
		}

		return result;
	}

	@Override
	public List<Object> apply(Object o) {

		// If we hit a sectPr, store that,
		// to apply to any alt chunk encountered later in the walk.
		// Only paragraph-level section breaks are considered.
		if (o instanceof org.docx4j.wml.P
				&& ((org.docx4j.wml.P) o).getPPr()!=null) {

			if (((org.docx4j.wml.P) o).getPPr().getSectPr()!=null) {
				// Only the most recent sectPr is kept, and it is normalized at once, so every alt
				// chunk recorded from here shares this one object.
				this.sectPr = normalizeSectPr(
						((org.docx4j.wml.P) o).getPPr().getSectPr() );
			}

		} else if (o instanceof CTAltChunk) {

			// The chunk stores a reference to the current SectPr, not a copy; chunks recorded
			// before the next sectPr share it.
			sections.add( new AltChunkSection(
					(CTAltChunk)o, sectPr) );
		}

		return null;
	}


	@Override
	public void walkJAXBElements(Object parent) {

		// Returns without doing anything for a node that has no child list.
		List children = getChildren(parent);
		if (children != null) {

			// Walk backwards, so a sectPr is seen before the alt chunks it applies to
			for (int i = children.size() - 1; i >= 0; i--) {

				Object o = children.get(i);

				if (o instanceof JAXBElement) {
					// JAXBElement wrappers are unwrapped, so apply and the recursion see the
					// underlying object, not the wrapper.
					o = ((JAXBElement) o).getValue();

					if (o instanceof Child) {
						// When the parent is a plain List, a mismatched parent is only logged and
						// never repaired.
						if (parent instanceof List) {
							if (log.isDebugEnabled()) {
								if (((Child) o).getParent() == null) {
									log.debug(STRINGS[9] + o.getClass().getName());
								} else {
									log.debug(STRINGS[3] + o.getClass().getName() + STRINGS[6]
											+ ((Child) o).getParent().getClass().getName());
								}
							}
						} else if (parent != ((Child) o).getParent()) {
							if (((Child) o).getParent() == null) {
								if (log.isWarnEnabled()) {
									log.warn(STRINGS[7] + o.getClass().getName());
								}
								// repair the missing parent
								((Child) o).setParent(parent);
							} else if (log.isWarnEnabled()) {
								log.warn(STRINGS[1] + o.getClass().getName() + STRINGS[10]
										+ ((Child) o).getParent().getClass().getName()
										+ STRINGS[8] + parent.getClass().getName());
							}
							if (log.isInfoEnabled()) {
								log.info(STRINGS[0] + parent.getClass().getName());
							}
						}
					}
				} else if (log.isDebugEnabled()) {
					// for debug check things have parents
					if (o instanceof Child) {
						if (((Child) o).getParent() == null) {
							log.debug(STRINGS[7] + o.getClass().getName());
						} else if (parent != ((Child) o).getParent()) {
							log.debug(STRINGS[1] + o.getClass().getName() + STRINGS[10]
									+ ((Child) o).getParent().getClass().getName()
									+ STRINGS[2] + parent.getClass().getName());
						}
					} else {
						log.info(o.getClass().getName() + STRINGS[5]);
					}
				}

				apply(o);
				// The recursion happens after apply, so a paragraph's own sectPr is already
				// current when its contents are walked.
				if (shouldTraverse(o)) {
					walkJAXBElements(o);
				}

			}
		}

	}


}
