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
}
