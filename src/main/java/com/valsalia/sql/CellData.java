/*
 * Abstract; each subclass defines how one column cursor takes over another's state.
 */
package com.valsalia.sql;

/**
 * A cursor on the cells of one column: it can be copied into another of its kind.
 */
public abstract class CellData implements Cloneable {
	public abstract void copyFrom(CellData data);
}
