/*
 * Wraps a HashMap and locks it on each call; every access goes through key, so with ignoreCase a
 * String key is stored and looked up in upper case while other keys pass through unchanged.
 */
package com.valsalia.global;

import java.util.HashMap;

/**
 * A synchronized map of cached objects; with ignoreCase, String keys are found whatever their
 * case.
 */
public class HashCache {
	private final HashMap map;
	private final boolean ignoreCase;

	public HashCache() {
		this(16, false);
	}

	public HashCache(int capacity, boolean ignoreCase) {
		this.map = new HashMap(capacity);
		this.ignoreCase = ignoreCase;
	}

	private Object key(Object key) {
		return ignoreCase && key instanceof String ? ((String) key).toUpperCase() : key;
	}

	public synchronized Object get(Object key) {
		return map.get(key(key));
	}

	public synchronized Object put(Object key, Object value) {
		return map.put(key(key), value);
	}

	public synchronized Object remove(Object key) {
		return map.remove(key(key));
	}

	public synchronized int size() {
		return map.size();
	}

	public synchronized Object[] values() {
		// Returns a snapshot array, so callers can walk it without holding the lock.
		return map.values().toArray();
	}

	public synchronized void clear() {
		map.clear();
	}
}
