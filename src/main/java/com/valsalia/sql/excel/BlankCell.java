package com.valsalia.sql.excel;

import com.valsalia.global.ByteArrayBuffer;

/**
 * A cell without a value. Its format index is reported as 0.
 */
class BlankCell extends RowRangeRecord {
	public Object getValue() {
		return null;
	}

	public int getValueType() {
		return 0;
	}

	protected BlankCell(int id, ByteArrayBuffer buffer) {
		super(id, buffer);
	}

	/**
	 * Record id 513, at the span's first and last index, with the given XF index.
	 */
	protected BlankCell(IndexSpan range, int xfIndex) {
		super(513, range.getFirstIndex(), range.getLastIndex(), xfIndex);
	}

	protected byte[] serialize(BiffWorkbook wb) {
		ByteArrayBuffer buffer = new ByteArrayBuffer(60);
		writeFields(buffer);
		return buffer.toByteArray();
	}

	/**
	 * null is not blank. A valueless SerializableValue counts as blank.
	 */
	protected static boolean isBlankValue(CellContent v) {
		if (v == null)
			return false;
		else if (v instanceof BlankCell)
			return true;
		else if (v instanceof SerializableValue && v.getValue() == null)
			// A plain value record holding no value counts as blank too
			return true;
		else
			return false;
	}
}
