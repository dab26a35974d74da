/*
 * Holds the shared strings of a workbook by index, together with the two counts the part declares
 * and a saved mark. An optional lookup maps a text to its first index. add appends a string and
 * moves the mark, markSaved sets the mark to the current size, and isModified reports strings past
 * the mark.
 */
package com.valsalia.sql.excel;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The shared strings of an .xlsx workbook, in the order of its sharedStrings part.
 */
class SharedStringTable {
	private final ArrayList<String> strings;
	private final HashMap<String, Integer> indexes = new HashMap<String, Integer>();
	private final int count;
	private int savedCount;

	/** count: the cells that refer to the table; uniqueCount: its strings, as the part says. */
	protected SharedStringTable(int count, int uniqueCount) {
		this.count = count;
		// A negative uniqueCount is clamped to 0 for the initial capacity.
		strings = new ArrayList<String>(Math.max(uniqueCount, 0));
	}

	/**
	 * Appends a string of the part; with lookup, indexOf finds it, so that cells of that text
	 * can refer to it.
	 */
	protected void add(String value, boolean lookup) {
		// Only the first occurrence of a text is indexed, so indexOf returns the lowest index
		// among duplicates; null is stored but never indexed.
		if (lookup && value != null && !indexes.containsKey(value)) {
			indexes.put(value, strings.size());
		}
		strings.add(value);
		savedCount = strings.size();
	}

	protected String getString(int index) {
		return strings.get(index);
	}

	/** The index of a string that cells can refer to, or -1. */
	protected int indexOf(String value) {
		Integer index = indexes.get(value);
		return index == null ? -1 : index.intValue();
	}

	protected int getCount() {
		return count;
	}

	protected int getUniqueCount() {
		return strings.size();
	}

	/** The strings that the part already holds. */
	protected int getSavedCount() {
		return savedCount;
	}

	protected void markSaved() {
		savedCount = strings.size();
	}

	protected boolean isModified() {
		return savedCount < strings.size();
	}
}
