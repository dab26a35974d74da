/*
 * Appends longs to an array that doubles when full; get and set check the index against size.
 */
package com.valsalia.global;

import java.util.Arrays;

/**
 * A growable list of long values.
 */
public class LongList {
	private long[] values;
	private int size;

	public LongList(int capacity) {
		values = new long[Math.max(capacity, 1)];
	}

	public int size() {
		return size;
	}

	public long get(int index) {
		if (index >= size) {
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
		}
		return values[index];
	}

	public void set(int index, long value) {
		get(index);
		values[index] = value;
	}

	public void add(long value) {
		if (size == values.length) {
			values = Arrays.copyOf(values, size * 2);
		}
		values[size++] = value;
	}
}
