/*
 * A NamedMap that can also be searched backwards, from a value to its name, by a linear scan over
 * all entries.
 */
package com.valsalia.global;

/**
 * Maps names to values and finds the name of a value.
 */
public class StringTable extends NamedMap {
	private static final long serialVersionUID = 1L;

	public StringTable() {
		super(16, false);
	}

	/** The name of the first entry whose value equals value, or null. */
	public Object getKey(Object value) {
		for (java.util.Map.Entry<Object, Object> entry : entrySet()) {
			// value must not be null. When several entries hold equal values, the map's iteration
			// order decides which name is returned.
			if (value.equals(entry.getValue())) {
				return entry.getKey();
			}
		}
		return null;
	}
}
