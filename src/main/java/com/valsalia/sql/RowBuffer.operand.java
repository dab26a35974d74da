/*
 * Caches the wrapped operand's evaluated value once per cursor slot. values and loaded are sized
 * to the cursor capacity and indexed by meta.current, and a slot stays cached until clearLoaded
 * resets it.
 */
package com.valsalia.sql;

import com.valsalia.sort.Expressions;
import com.valsalia.sort.Operand;

import java.sql.SQLException;

/**
 * caches the evaluated value for each buffered row.
 */

final class RowBuffer extends Operand {

	public Object[] values = null;
	public boolean[] loaded = null;
	CursorState meta;

	protected RowBuffer(Object value, CursorState meta) {
		super(null);
		setInner(value);
		setup(meta);
	}

	private void setup(CursorState meta) {
		this.meta = meta;
		this.values = new Object[meta.capacity];
		this.loaded = new boolean[meta.capacity];
	}

	public void clearLoaded(int col) {
		loaded[col] = false;
	}

	public void setCurrentValue(Object obj) {
		values[meta.current] = obj;
		loaded[meta.current] = true;
	}

	/**
	 * Evaluates only when the current slot is not yet loaded.
	 */
	public Object getValue(int format, String collateId) throws SQLException {
		if (!loaded[meta.current]) {
			values[meta.current] = Expressions.evaluate(inner(),
					format, collateId);
			loaded[meta.current] = true;
		}
		return values[meta.current];
	}

	public Object clone() {
		return Expressions.copy(inner());
	}
}
