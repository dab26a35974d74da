/*
 * Keeps elements in one array whose first size slots are valid; add doubles the array when it is
 * full, and insert and remove shift it with System.arraycopy. Most members build on add, get and
 * removeAt, so their index checks and growth apply throughout; size is inherited from ObjectList.
 */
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
		// add(null) grows the array and counts the new slot, and the tail then moves up: inserting
		// x at 1 in [a, b, c] gives [a, b, b, c] and then [a, x, b, c].
		add(null);
		System.arraycopy(elements, index, elements, index + 1, size - 1 - index);
		elements[index] = value;
	}

	/** The index of the first element equal to value, or -1. */
	public int indexOf(Object value) {
		for (int i = 0; i < size; i++) {
			// Calls value's equals, unlike indexOfElement; the two differ only when equals is not
			// symmetric.
			if (value == null ? elements[i] == null : value.equals(elements[i])) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The index of the first element that equals value by the element's own equals, as remove
	 * matches, or -1: a savepoint is found by its name, an open cursor by its key.
	 */
	public int indexOfElement(Object value) {
		for (int i = 0; i < size; i++) {
			if (elements[i] == value || elements[i] != null && elements[i].equals(value)) {
				return i;
			}
		}
		return -1;
	}

	/** Appends count elements of list from index from. */
	public void addRange(ObjectArrayList list, int from, int count) {
		for (int i = from; i < from + count; i++) {
			// Goes through get, so a range that reaches past the source's size throws.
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
		// Nulling the freed slot drops the list's reference, so the object can be garbage
		// collected.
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

	public Object[] toArray() {
		Object[] result = new Object[size()];
		copyInto(result);
		return result;
	}

	/** Copies the elements into target, from index 0. */
	public void copyInto(Object[] target) {
		System.arraycopy(elements, 0, target, 0, size);
	}

	public void clear() {
		// Nulls only the used slots; the array keeps its capacity.
		java.util.Arrays.fill(elements, 0, size, null);
		size = 0;
	}

	/**
	 * Removes the first element that equals value by the element's own equals, a WeakReference
	 * standing for its referent; whether there was one.
	 */
	public boolean remove(Object value) {
		for (int i = 0; i < size; i++) {
			// A WeakReference is compared by its referent, so a cleared reference matches only
			// null.
			Object element = elements[i] instanceof java.lang.ref.WeakReference ? ((java.lang.ref.WeakReference) elements[i]).get() : elements[i];
			if (element == value || element != null && element.equals(value)) {
				removeAt(i);
				return true;
			}
		}
		return false;
	}

	/**
	 * Sorts the rows (Object[] elements) by the values of columns, in order; equal rows keep their
	 * order. Nulls come first; bytes are compared as the text they spell in encoding.
	 */
	public void sort(final int[] columns, final String encoding) {
		// Arrays.sort on objects is stable, which keeps equal rows in their order; only the first
		// size slots are sorted.
		java.util.Arrays.sort(elements, 0, size, new java.util.Comparator() {
			private Object value(Object[] row, int column) {
				Object v = row[column];
				return v instanceof byte[] ? StringCodec.decode((byte[]) v, encoding) : v;
			}

			public int compare(Object a, Object b) {
				for (int i = 0; i < columns.length; i++) {
					Object u = value((Object[]) a, columns[i]);
					Object v = value((Object[]) b, columns[i]);
					// Values in one column must be mutually Comparable, or compareTo throws
					// ClassCastException; null sorts before any value.
					int c = u == null ? (v == null ? 0 : -1) : v == null ? 1 : ((Comparable) u).compareTo(v);
					if (c != 0) {
						return c;
					}
				}
				return 0;
			}
		});
	}

	/** Appends the elements of values from index from on. */
	public void addArray(Object[] values, int from) {
		// A from equal to values.length appends nothing.
		for (int i = from; i < values.length; i++) {
			add(values[i]);
		}
	}
}
