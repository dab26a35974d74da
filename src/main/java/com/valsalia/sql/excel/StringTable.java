/*
 * Keeps shared strings with their indexes and a count of uses. add counts every use but stores
 * only new text, which suits building a table for writing. append keeps every string read from a
 * file, duplicates included, so the indexes in the file stay valid.
 */
package com.valsalia.sql.excel;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The strings of a workbook's shared string table, by index, with the count of cells that use them.
 */
class StringTable {
	private final ArrayList<String> strings = new ArrayList<String>();
	private final HashMap<String, Integer> indexes = new HashMap<String, Integer>();
	/** The number of cells that refer to the table. */
	protected int totalCount;

	protected int size() {
		return strings.size();
	}

	protected String getString(int index) {
		return strings.get(index);
	}

	/** The index of the string, or -1 if the table does not hold it. */
	protected int indexOf(String value) {
		Integer index = indexes.get(value);
		return index == null ? -1 : index.intValue();
	}

	/** Counts one more use of the string, adding it when it is new; returns its index. */
	protected int add(String value) {
		// The use count rises even when the string is already held.
		totalCount++;
		int index = indexOf(value);
		if (index < 0) {
			index = strings.size();
			strings.add(value);
			indexes.put(value, index);
		}
		return index;
	}

	/** Appends a string read from a file, keeping the indexes of the file. */
	protected void append(String value) {
		// A repeated string still takes its own slot, but indexOf keeps pointing at its first
		// copy.
		if (indexOf(value) < 0) {
			indexes.put(value, strings.size());
		}
		strings.add(value);
	}
}
