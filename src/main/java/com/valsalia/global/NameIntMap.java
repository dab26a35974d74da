package com.valsalia.global;

import java.util.HashMap;

/**
 * Maps names to int values.
 */
public class NameIntMap {
	private final HashMap<String, Integer> map;

	public NameIntMap(int capacity) {
		map = new HashMap<String, Integer>(capacity);
	}

	public void put(String name, int value) {
		map.put(name, value);
	}

	/**
	 * Returns the value put for the name, or -1 if there is none.
	 */
	public int get(String name) {
		Integer value = map.get(name);
		return value == null ? -1 : value.intValue();
	}

	/** Removes the name; returns its value, or -1 if there was none. */
	public int remove(String name) {
		Integer value = map.remove(name);
		return value == null ? -1 : value.intValue();
	}

	public void clear() {
		map.clear();
	}
}
