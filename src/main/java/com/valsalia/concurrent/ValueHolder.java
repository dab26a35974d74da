/*
 * Writes a value to a SpillStore as soon as the holder is made and keeps a cached copy, which
 * release drops and get reloads from the recorded position and length.
 */
package com.valsalia.concurrent;

import java.io.Serializable;

/**
 * A serializable value written to a SpillStore, held in memory until released.
 */
class ValueHolder implements SpillableRef {
	private final SpillStore store;
	private final long position;
	private final int length;
	private Object value;

	ValueHolder(Object value, SpillStore store) {
		this.store = store;
		this.value = value;
		// Throws ClassCastException for a value that is not Serializable.
		long[] where = store.write((Serializable) value);
		position = where[0];
		length = (int) where[1];
	}

	public synchronized Object get() {
		if (value == null) {
			value = store.read(position, length);
		}
		return value;
	}

	public synchronized void release() {
		value = null;
	}
}
