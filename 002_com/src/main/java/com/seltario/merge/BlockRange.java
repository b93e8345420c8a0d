package com.seltario.merge;

import java.util.ArrayList;
import java.util.List;

import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;

/**
 * A range of blocks (paragraphs, tables and the like) of a source document, to be
 * appended to a merged document, with how its styles and numbering are merged.
 *
 * <p>The range owns copies of the blocks it takes from the source body.
 */
public class BlockRange {

	/** How a style of the range that has the same name as an earlier one is merged. */
	public enum StyleHandler {
		/** Use the earlier style. */
		USE_EARLIER,
		/** Keep the range's style, renamed. */
		RENAME_RETAIN
	}

	/** How a list of the range that matches an earlier one is merged. */
	public enum NumberingHandler {
		/** Use the earlier list where it is the same. */
		USE_EARLIER_IFF_SAME,
		/** Always add the range's list as a new list. */
		ADD_NEW_LIST,
		/** Use the earlier list whenever the ids match. */
		USE_EARLIER
	}

	private final WordprocessingMLPackage underlyingPkg;

	private final List<Object> contents;

	/** The index in the source body of the range's first block. */
	final int firstBlockOffset;

	/** The range's number in the merge, from 1; ids and bookmark names are made unique with it. */
	int number;

	private StyleHandler styleHandler;
	private NumberingHandler numberingHandler;

	private String primarySetting;
	private boolean primaryEnabled;
	private String secondarySetting;
	private String secondaryValue;
	private String tertiarySetting;
	private String tertiaryValue;

	/**
	 * A range of the whole body of a document.
	 */
	public BlockRange(WordprocessingMLPackage pkg) {
		this(pkg, 0, pkg.getMainDocumentPart().getContent().size());
	}

	/**
	 * A range of count blocks of a document's body, from the block at offset on.
	 */
	public BlockRange(WordprocessingMLPackage pkg, int offset, int count) {
		this.underlyingPkg = pkg;
		this.firstBlockOffset = offset;
		this.contents = new ArrayList<>();
		for (Object block : pkg.getMainDocumentPart().getContent().subList(offset, offset + count)) {
			contents.add(XmlUtils.deepCopy(block));
		}
	}

	public WordprocessingMLPackage getUnderlyingPkg() {
		return underlyingPkg;
	}

	/** @return the range's own copies of the blocks */
	public List<Object> getContents() {
		return contents;
	}

	/** @return how styles are merged, or null for the default of each step */
	public StyleHandler getStyleHandler() {
		return styleHandler;
	}

	public void setStyleHandler(StyleHandler styleHandler) {
		this.styleHandler = styleHandler;
	}

	/** @return how lists are merged, or null for USE_EARLIER_IFF_SAME */
	public NumberingHandler getNumberingHandler() {
		return numberingHandler;
	}

	public void setNumberingHandler(NumberingHandler numberingHandler) {
		this.numberingHandler = numberingHandler;
	}

	/** @return the range's first setting, written by {@link SectionXmlBuilder#rangeParagraphs} */
	public String getPrimarySetting() {
		return primarySetting;
	}

	public boolean isPrimaryEnabled() {
		return primaryEnabled;
	}

	/** Sets the range's first setting, and whether it is enabled. */
	public void setPrimarySetting(String setting, boolean enabled) {
		this.primarySetting = setting;
		this.primaryEnabled = enabled;
	}

	public String getSecondarySetting() {
		return secondarySetting;
	}

	public String getSecondaryValue() {
		return secondaryValue;
	}

	/** Sets the range's second setting and its value. */
	public void setSecondarySetting(String setting, String value) {
		this.secondarySetting = setting;
		this.secondaryValue = value;
	}

	public String getTertiarySetting() {
		return tertiarySetting;
	}

	public String getTertiaryValue() {
		return tertiaryValue;
	}

	/** Sets the range's third setting and its value. */
	public void setTertiarySetting(String setting, String value) {
		this.tertiarySetting = setting;
		this.tertiaryValue = value;
	}
}
