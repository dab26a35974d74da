package com.valsalia.global;

import java.util.Arrays;

/**
 * An object list held in one array.
 */
public class ObjectArrayList extends ObjectList {
	private Object[] elements;

	public ObjectArrayList() {
		this(10);
	}

	public ObjectArrayList(int capacity) {
		elements = new Object[Math.max(capacity, 1)];
	}

	public Object get(int index) {
		if (index >= size) {
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
		}
		return elements[index];
	}

	public void add(Object value) {
		if (size == elements.length) {
			elements = Arrays.copyOf(elements, size * 2);
		}
		elements[size++] = value;
	}

	/** Replaces the element at index and returns the old one. */
	public Object set(int index, Object value) {
		Object old = get(index);
		elements[index] = value;
		return old;
	}

	/** Appends count copies of value. */
	public void addCopies(int count, Object value) {
		for (int i = 0; i < count; i++) {
			add(value);
		}
	}

	/** Inserts value at index, moving the elements after it along. */
	public void insert(int index, Object value) {
		if (index > size) {
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
		}
		add(null);
		System.arraycopy(elements, index, elements, index + 1, size - 1 - index);
		elements[index] = value;
	}

	/** The index of the first element equal to value, or -1. */
	public int indexOf(Object value) {
		for (int i = 0; i < size; i++) {
			if (value == null ? elements[i] == null : value.equals(elements[i])) {
				return i;
			}
		}
		return -1;
	}

	/** Appends count elements of list from index from. */
	public void addRange(ObjectArrayList list, int from, int count) {
		for (int i = from; i < from + count; i++) {
			add(list.get(i));
		}
	}

	public void addAll(ObjectArrayList list) {
		for (int i = 0; i < list.size; i++) {
			add(list.elements[i]);
		}
	}

	/** Removes and returns the element at index; later elements move down by one. */
	public Object removeAt(int index) {
		Object value = get(index);
		System.arraycopy(elements, index + 1, elements, index, size - index - 1);
		elements[--size] = null;
		return value;
	}

	/** Removes the first element equal to value; whether there was one. */
	public boolean removeElement(Object value) {
		int index = indexOf(value);
		if (index >= 0) {
			removeAt(index);
		}
		return index >= 0;
	}

	/** Copies the elements into target, from index 0. */
	public void copyInto(Object[] target) {
		System.arraycopy(elements, 0, target, 0, size);
	}

	public void clear() {
		java.util.Arrays.fill(elements, 0, size, null);
		size = 0;
	}
}
