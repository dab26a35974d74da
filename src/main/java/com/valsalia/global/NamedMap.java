/*
 * Overrides put, get and remove of ObjectMap so that, when ignoreCase is set, String names go
 * through key and are folded to lower case; other keys pass through unchanged.
 */
package com.valsalia.global;

/**
 * Maps names to objects; with ignoreCase, names that differ only in case are one key.
 */
public class NamedMap extends ObjectMap {
	private static final long serialVersionUID = 1L;
	private final boolean ignoreCase;

	public NamedMap(int capacity, boolean ignoreCase) {
		this.ignoreCase = ignoreCase;
	}

	private Object key(Object name) {
		return ignoreCase && name instanceof String ? ((String) name).toLowerCase() : name;
	}

	public Object put(Object name, Object value) {
		return super.put(key(name), value);
	}

	public Object get(Object name) {
		return super.get(key(name));
	}

	public Object remove(Object name) {
		return super.remove(key(name));
	}
}
