package com.seltario.chartex.create;

import com.seltario.chartex.edit.ChartExSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.docx4j.model.chart.LegendPosition;

/**
 * Defines the data in a chart, used by {@link ChartExCreator} when creating a
 * chart.
 *
 */
public final class ChartExDefinition {

	private ChartExType type;

	private final List<List<String>> categories = new ArrayList<>();

	private final List<String> categoriesHeaders = new ArrayList<>();

	private final List<Series> series = new ArrayList<>();

	private String title;
	private boolean titleDeleted;

	private LegendPosition legend;
	private boolean legendDeleted;

	private ChartExSettings settings;

	private ChartExDefinition(ChartExType type) {
		if (type == null)
			throw new IllegalArgumentException(messages[12]);

		else
			this.type = type;
	}

	/**
	 * Returns a new definition for the given chart type.
	 * 
	 */
	public static ChartExDefinition of(ChartExType type) {
		return new ChartExDefinition(type);
	}

	/**
	 * Sets the chart's categories, one single-level category per data point,
	 * replacing any categories previously specified.
	 * 
	 */
	public ChartExDefinition categories(String... categories) {
		return categories(Arrays.asList(categories));
	}

	/**
	 * Sets the chart's categories, one per data point, replacing any
	 * categories previously specified. Each element is either a list giving
	 * the category path of a point, or a single value. Trailing null or empty
	 * entries of a path are dropped.
	 * 
	 * @param categories
	 *            a list of objects, where strings will be used as a whole, and
	 *            for other types, the value of the method {@code toString}
	 */
	public ChartExDefinition categories(List<?> categories) {
		this.categories.clear();
		for (Object category : categories)
			this.categories.add(ChartExDefinition.toStringList(category));

		return this;
	}

	/**
	 * Adds the category path of one more data point, from the top level
	 * down.
	 */
	public ChartExDefinition path(String... categories) {
		this.categories.add(toStringList(Arrays.asList(categories)));

		return this;
	}

	/**
	 * Sets the headers for the categories, replacing any previous headers.
	 *
	 */
	public ChartExDefinition categoriesHeaders(String...headers) {
		this.categoriesHeaders.clear();
		this.categoriesHeaders.addAll(Arrays.asList(headers));

		return this;
	}

	/**
	 * Adds a series of numeric data, under the given name. The values must
	 * be finite.
	 * 
	 * @param name the name of the series
	 * @param series the values of the series
	 */
	public ChartExDefinition series(String name, double... series) {
		final List<Double> literal = new ArrayList<>();
		for (double d : series)
			literal.add(d);

		return series(name, literal);
	}

	/**
	 * Adds a series of numeric data, under the given name. The list may hold
	 * null values, but all other values must be finite.
	 * 
	 * @param name the name of the series
	 * @param series the values of the series
	 */
	public ChartExDefinition series(String name, List<Double> series) {
		if (series == null)
			throw new IllegalArgumentException(messages[3]);

		for (Double d : series) {
			if (d != null && (d.isNaN() || d.isInfinite()))
				throw new IllegalArgumentException(messages[11] + d);
		}

		this.series.add(new Series(name, series));

		return this;
	}

	/**
	 * Sets the title of the chart.
	 * 
	 */
	public ChartExDefinition title(String title) {
		if (title == null)
			throw new IllegalArgumentException(messages[1]);

		else {
			this.title = title;
			this.titleDeleted = false;
		}

		return this;
	}

	/**
	 * Sets the chart title as not visible.
	 * 
	 */
	public ChartExDefinition noTitle() {
		this.title = null;
		this.titleDeleted = true;

		return this;
	}

	/**
	 * Sets the position of the legend. The position must not be null, and
	 * {@code TOP_RIGHT} is not supported.
	 */
	public ChartExDefinition legend(LegendPosition legend) {
		if (legend == null)
			throw new IllegalArgumentException(messages[4]);
		else if (legend == LegendPosition.TOP_RIGHT)
			throw new IllegalArgumentException(messages[15]);
		else {
			this.legend = legend;
			this.legendDeleted = false;
		}

		return this;
	}

	/**
	 * Sets the legend as not visible.
	 */
	public ChartExDefinition noLegend() {
		this.legend = null;
		this.legendDeleted = true;

		return this;
	}

	/**
	 * Sets the settings for this chart definition.
	 * 
	 * @param settings the settings, or a null object for no settings.
	 */
	public ChartExDefinition settings(ChartExSettings settings) {
		this.settings = settings;
		return this;
	}

	/**
	 * Returns the chart type.
	 */
	public ChartExType getType() {
		return this.type;
	}

	/**
	 * Returns the category paths, one per data point.
	 */
	public List<List<String>> getCategories() {
		return Collections.unmodifiableList(this.categories);
	}

	/**
	 * Returns the category header text.
	 */
	public List<String> getCategoriesHeaders() {
		return Collections.unmodifiableList(this.categoriesHeaders);
	}

	/**
	 * Returns the data series.
	 */
	public List<Series> getSeries() {
		return Collections.unmodifiableList(this.series);
	}

	/**
	 * Returns the chart title.
	 */
	public String getTitle() {
		return this.title;
	}

	/**
	 * Returns true if the title is explicitly deleted.
	 */
	public boolean isTitleDeleted() {
		return this.titleDeleted;
	}

	/**
	 * Returns the chart legend position, or null if none was set.
	 */
	public LegendPosition getLegend() {
		return this.legend;
	}

	/**
	 * Returns true if the legend is explicitly deleted.
	 */
	public boolean isLegendDeleted() {
		return this.legendDeleted;
	}

	/**
	 * Returns the chart settings.
	 */
	public ChartExSettings getSettings() {
		return this.settings;
	}

	/**
	 * Returns the number of levels which the categories define, that is the
	 * length of the longest category path.
	 */
	public int getLevels() {
		int max = 0;
		for (List<String> cat : this.categories)
			max = Math.max(max, cat.size());

		return max;
	}

	/**
	 * Returns the number of categories, or when there are none, the largest
	 * number of values in any series.
	 * 
	 */
	public int getPointCount() {
		if (!this.categories.isEmpty())
			return this.categories.size();

		int max = 0;
		for (Series s : this.series)
			max = Math.max(max, s.getValues().size());

		return max;
	}

	/**
	 * Checks that the definition is complete and consistent with its chart
	 * type.
	 */
	void validate() {
		// series
		if (this.series.isEmpty())
			throw new IllegalArgumentException(messages[16]);

		if (this.series.size() > 1 && !this.type.hasSeveralSeries())
			throw new IllegalArgumentException(messages[9] + this.type + messages[14]);

		// categories
		final boolean cat = !this.categories.isEmpty();
		if (!cat && this.type.needsCategories())
			throw new IllegalArgumentException(messages[5] + this.type + messages[6]);

		// confirm a correct level definition for category levels
		if (this.getLevels() > 1 && (!this.type.isHierarchy()))
			throw new IllegalArgumentException(messages[5] + this.type + messages[8]);

		// check that there is at least one data point
		final int minSize = 1;
		final int defSize = this.getPointCount();
		if (defSize < minSize)
			throw new IllegalArgumentException(messages[7]);

		// validate series values
		for (Series s : this.series) {
			final int len = s.getValues().size();
			if (len > defSize)
				throw new IllegalArgumentException(messages[10] + s.getName() + messages[0]);
		}

		// validate the given subtotals
		if (this.settings != null && this.settings.getSubtotals() != null) {
			for (Integer intg : this.settings.getSubtotals()) {
				if (intg < 0 || intg >= this.getPointCount()) throw new IndexOutOfBoundsException(messages[13] + intg + messages[2] + this.getPointCount() + "");
			}
		}
	}

	public static final class Series {

		private final String name;
		private final List<Double> values;

		Series(String name, List<Double> values) {
			this.name = name;
			this.values = Collections.unmodifiableList(new ArrayList<>(values));
		}

		/**
		 * Returns the series name.
		 */
		public String getName() {
			return this.name;
		}

		/**
		 * Returns the series data values.
		 */
		public List<Double> getValues() {
			return this.values;
		}
	}

	private static List<String> toStringList(Object category) {
		final List<String> list = new ArrayList<>();
		if (category instanceof List) {
			for (Object o : (List<?>) category) {
				list.add(o == null ? null : o.toString());
			}

		} else if (category != null) list.add(category.toString());

		/* strip trailing null or empty elements */
		while (true) {
			if (list.isEmpty()) break;
			if (list.get(list.size() - 1) == null) list.remove(list.size() - 1);
			else if (!list.get(list.size() - 1).isEmpty()) break;
			else list.remove(list.size() - 1);
		}

		return Collections.unmodifiableList(list);
	}

	private static final String[] messages;

	static {
		String[] decoded = new String[17];
		int count = 0;
		String encoded = "";
		int encodedLength = ""
				.length();
		char chunkLength = '*';
		int pos = -1;
		decode: while (true) {
			pos++;
			String chunk = encoded.substring(pos, pos + chunkLength);
			int nextMode = -1;
			while (true) {
				int mode = nextMode;
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int index = 0;
				int limit = charCount;
				char[] buffer = chars;
				int pending;
				if (charCount <= 1) {
					pending = 0;
				} else {
					pending = 1;
				}
				while (true) {
					if (pending != 0) {
						if (limit <= index) {
							String value = new String(buffer).intern();
							switch (mode) {
							case 0:
								decoded[count++] = value;
								if ((pos += chunkLength) < encodedLength) {
									chunkLength = encoded.charAt(pos);
									break;
								}
								break decode;
							default:
								decoded[count++] = value;
								if ((pos += chunkLength) < encodedLength) {
									chunkLength = encoded.charAt(pos);
									continue decode;
								}
								encoded = "";
								encodedLength = ""
										.length();
								chunkLength = '=';
								pos = -1;
								break;
							}
							pos++;
							chunk = encoded.substring(pos, pos + chunkLength);
							nextMode = 0;
							break;
						}
						pending = 0;
						continue;
					}
					char[] target = buffer;
					int slot = index;
					while (true) {
						char ch = target[slot];
						int key;
						switch (index % 7) {
						case 0:
							key = 60;
							break;
						case 1:
							key = 100;
							break;
						case 2:
							key = 2;
							break;
						case 3:
							key = 42;
							break;
						case 4:
							key = 101;
							break;
						case 5:
							key = 47;
							break;
						default:
							key = 47;
							break;
						}
						target[slot] = (char) (ch ^ key);
						index++;
						if (limit != 0) {
							pending = 1;
							break;
						}
						target = buffer;
						slot = limit;
					}
				}
			}
		}
		messages = decoded;
	}
}
