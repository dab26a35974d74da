/*
 * Stores int pairs in a HashMap of boxed values; get cannot tell a stored 0 from a missing key.
 */
package com.valsalia.global;

import java.util.HashMap;

/**
 * Maps int keys to int values.
 */
public class IntIntMap {
	private final HashMap<Integer, Integer> map;

	public IntIntMap(int capacity) {
		// A capacity below 1 is raised to 1.
		map = new HashMap<Integer, Integer>(Math.max(capacity, 1));
	}

	public void put(int key, int value) {
		map.put(key, value);
	}

	/** The value put for key, or 0 if there is none. */
	public int get(int key) {
		Integer value = map.get(key);
		return value == null ? 0 : value.intValue();
	}
}
