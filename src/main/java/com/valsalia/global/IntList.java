/*
 * Keeps ints in an array whose first size slots are valid, doubling the array when it is full.
 * Inserts and removals shift the tail with System.arraycopy, and get and set check the index
 * against size rather than capacity.
 */
package com.valsalia.global;

import java.util.Arrays;

/**
 * A growable list of ints.
 */
public class IntList {
	private int[] elements;
	private int size;

	public IntList() {
		this(10);
	}

	public IntList(int capacity) {
		elements = new int[Math.max(capacity, 1)];
	}

	public int size() {
		return size;
	}

	public int get(int index) {
		if (index >= size) {
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
		}
		return elements[index];
	}

	public void set(int index, int value) {
		if (index >= size) {
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
		}
		elements[index] = value;
	}

	public void add(int value) {
		insert(size, value);
	}

	/** Inserts value at index, moving the values after it along. */
	public void insert(int index, int value) {
		if (size == elements.length) {
			// Doubling always grows the array, because capacity starts at 1 or more and size
			// equals it here.
			elements = Arrays.copyOf(elements, size * 2);
		}
		// Inserting at index size moves nothing and so appends.
		System.arraycopy(elements, index, elements, index + 1, size - index);
		elements[index] = value;
		size++;
	}

	/** Inserts count values of array from off at index. */
	public void addAll(int index, int[] array, int off, int count) {
		if (size + count > elements.length) {
			// Grows to the larger of what is needed and double the size: size 4 in a 4-slot array
			// adding 10 gives 14 slots.
			elements = Arrays.copyOf(elements, Math.max(size + count, size * 2));
		}
		// The tail moves up by count first, and then the new values fill the gap that opens.
		System.arraycopy(elements, index, elements, index + count, size - index);
		System.arraycopy(array, off, elements, index, count);
		size += count;
	}

	/** The index of the first element equal to value, or -1. */
	public int indexOf(int value) {
		for (int i = 0; i < size; i++) {
			if (elements[i] == value) {
				return i;
			}
		}
		return -1;
	}

	/** Removes and returns the value at index; later values move down by one. */
	public int removeAt(int index) {
		int value = get(index);
		// Moves size - index - 1 values down one place over the removed slot; the stale last slot
		// then lies past size.
		System.arraycopy(elements, index + 1, elements, index, size - index - 1);
		size--;
		return value;
	}

	/** Removes the first value equal to value, if any. */
	public void removeValue(int value) {
		int index = indexOf(value);
		if (index >= 0) {
			removeAt(index);
		}
	}

	public int[] toArray() {
		return Arrays.copyOf(elements, size);
	}
}
