/*
 * Folds String keys to upper case in put, get and remove when ignoreCase is set; other Hashtable
 * methods, such as containsKey, see the stored keys exactly as they are.
 */
package com.valsalia.global;

import java.util.Hashtable;

/**
 * A synchronized map; with ignoreCase, String keys are found whatever their case.
 */
public class ObjectHashtable extends Hashtable {
	private final boolean ignoreCase;

	public ObjectHashtable(int capacity, boolean ignoreCase) {
		super(capacity);
		this.ignoreCase = ignoreCase;
	}

	private Object key(Object key) {
		// With ignoreCase false, every key passes through unchanged.
		return ignoreCase && key instanceof String ? ((String) key).toUpperCase() : key;
	}

	public synchronized Object put(Object key, Object value) {
		return super.put(key(key), value);
	}

	public synchronized Object get(Object key) {
		return super.get(key(key));
	}

	public synchronized Object remove(Object key) {
		return super.remove(key(key));
	}
}
