/*
 * Abstract ordered list with an element count. Subclasses keep the protected size field current as
 * they add, insert and remove elements, and size() only reads that field.
 */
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

	/** Appends value. */
	public abstract void add(Object value);

	/** Inserts value at index, moving the elements after it along. */
	public abstract void insert(int index, Object value);

	/** Removes and returns the element at index; later elements move down by one. */
	public abstract Object removeAt(int index);
}
