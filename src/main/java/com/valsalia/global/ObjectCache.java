/*
 * Bounds a LinkedHashMap by evicting its eldest entry after each put, and locks on each call
 * because a get on an access-ordered map reorders it.
 */
package com.valsalia.global;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A cache of at most capacity entries: the eldest goes when a new one comes, eldest by use when
 * accessOrder is set, by insertion otherwise.
 */
public class ObjectCache {
	private final Map<Object, Object> entries;

	public ObjectCache(int capacity) {
		this(capacity, false);
	}

	public ObjectCache(final int capacity, boolean accessOrder) {
		entries = new LinkedHashMap<Object, Object>(16, 0.75f, accessOrder) {
			private static final long serialVersionUID = 1L;

			protected boolean removeEldestEntry(Map.Entry<Object, Object> eldest) {
				// Checked after the insert: with capacity 2, putting a, b and c drops a, but with
				// accessOrder a get(a) before c is put drops b instead.
				return size() > capacity;
			}
		};
	}

	public synchronized Object get(Object key) {
		return entries.get(key);
	}

	public synchronized void put(Object key, Object value) {
		entries.put(key, value);
	}
}
