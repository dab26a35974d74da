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
}
