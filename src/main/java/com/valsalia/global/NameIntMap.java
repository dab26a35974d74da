/*
 * Maps names to ints in a HashMap. When ignoreCase is set, key folds names to lower case, so every
 * lookup matches the way put stored the name.
 */
package com.valsalia.global;

import java.util.HashMap;

/**
 * Maps names to int values.
 */
public class NameIntMap {
	private final HashMap<String, Integer> map;
	/** whether names that differ only in case are one name */
	private boolean ignoreCase;

	public NameIntMap(int capacity) {
		map = new HashMap<String, Integer>(capacity);
	}

	public NameIntMap(int capacity, boolean ignoreCase) {
		this(capacity);
		this.ignoreCase = ignoreCase;
	}

	private String key(String name) {
		// A null name is kept as it is, since HashMap allows one null key.
		return ignoreCase && name != null ? name.toLowerCase() : name;
	}

	public void put(String name, int value) {
		map.put(key(name), value);
	}

	/**
	 * Returns the value put for the name, or -1 if there is none.
	 */
	public int get(String name) {
		Integer value = map.get(key(name));
		// A stored -1 and a missing name both return -1.
		return value == null ? -1 : value.intValue();
	}

	/** Removes the name; returns its value, or -1 if there was none. */
	public int remove(String name) {
		Integer value = map.remove(key(name));
		return value == null ? -1 : value.intValue();
	}

	public void clear() {
		map.clear();
	}
}
