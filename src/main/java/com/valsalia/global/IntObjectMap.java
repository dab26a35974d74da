/*
 * Keys objects by boxed int in a HashMap; keys copies the key set into a new array sized from the
 * map.
 */
package com.valsalia.global;

import java.util.HashMap;

/**
 * Maps int keys to objects.
 */
public class IntObjectMap {
	private final HashMap<Integer, Object> map = new HashMap<Integer, Object>();

	public void put(int key, Object value) {
		map.put(key, value);
	}

	/** The object put for key, or null. */
	public Object get(int key) {
		// A key put with null also gives null, the same as a key never put.
		return map.get(key);
	}

	/** The keys that have an object, in no particular order. */
	public int[] keys() {
		int[] keys = new int[map.size()];
		int i = 0;
		for (Integer key : map.keySet()) {
			keys[i++] = key.intValue();
		}
		return keys;
	}
}
