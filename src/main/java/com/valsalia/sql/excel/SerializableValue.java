/*
 * Wraps an arbitrary value as cell content whose SQL type comes from the value's runtime class,
 * and offers static tests for kinds of cell content. The value is transient, so writeObject and
 * readObject stream it by hand.
 */
package com.valsalia.sql.excel;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

class SerializableValue implements CellContent, Serializable {
	private transient Object value;

	public Object getValue() {
		return value;
	}

	protected SerializableValue(Object value) {
		this.value = value;
	}

	public int getValueType() {
		return com.valsalia.sql.common.SqlTypeUtil.typeOf(value);
	}

	/**
	 * instanceof also matches subclasses, so a SharedStringRecord, being a RowRangeRecord, counts
	 * as formula-like.
	 */
	protected static boolean isFormulaLike(CellContent value) {
		if (value instanceof RowRangeRecord ||
			value instanceof SerializableIntHolder ||
			value instanceof ReferenceHolder) {
			return true;
		}
		return false;
	}

	protected static boolean isSimpleValue(CellContent value) {
		// True only for the plain value classes CellValue and StyledCell.
		if (value instanceof CellValue || value instanceof StyledCell) {
			return true;
		}
		return false;
	}

	private synchronized void writeObject(ObjectOutputStream out) throws IOException {
		out.writeObject(value);
	}

	private synchronized void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		value = in.readObject();
	}
}
