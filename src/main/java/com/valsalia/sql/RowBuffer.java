package com.valsalia.sql;

/**
 * Rows a table fetches for a cursor: rows[i] holds the values of a row, flags[i] what was done to
 * it (1: an old copy kept before an update), position the slot being worked on. With tryRead set,
 * rows locked by another transaction are read rather than refused.
 */
public class RowBuffer {
	public Object[][] rows;
	public int[] flags;
	public int position;
	public boolean tryRead;

	public RowBuffer(int size) {
		rows = new Object[size][];
		flags = new int[size];
	}

	public void setFlag(int slot, int flag) {
		flags[slot] = flag;
	}
}
