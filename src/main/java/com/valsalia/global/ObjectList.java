package com.valsalia.global;

/**
 * The base of the project's object lists: an ordered list of objects with a size.
 */
public abstract class ObjectList {
	protected int size;

	public int size() {
		return size;
	}

	public abstract Object get(int index);

	/**
	 * Removes the element at the index and returns it; a list that cannot remove by index throws.
	 */
	public Object removeAt(int index) {
		throw new UnsupportedOperationException();
	}
}
