/*
 * Holds a range record with row and column bounds plus a flags word. It reads and writes an
 * 18-byte body at fixed offsets: a 2-byte first row at 0, then 4-byte fields at 2, 6, 10 and 14.
 */
package com.valsalia.sql.excel;

import com.valsalia.global.ByteArrayBuffer;
import com.valsalia.global.IntBytes;

class BiffRangeRecord extends ContinuableRecord {
	protected BiffRangeRecord(final int recordType, final ByteArrayBuffer data,
			final BiffWorkbook workbook) {
		super(recordType);
		this.rowFirst = data.getInt(0, 2);
		this.rowLast = data.getInt(2, 4);
		this.colFirst = data.getInt(6, 4);
		this.colLast = data.getInt(10, 4);
		this.flags = data.getInt(14, 4);
	}

	protected byte[] serialize(final BiffWorkbook workbook) {
		final byte[] data = new byte[18];
		IntBytes.putInt(this.rowFirst, data, 0, 2);
		IntBytes.putInt(this.rowLast, data, 2, 4);
		IntBytes.putInt(this.colFirst, data, 6, 4);
		IntBytes.putInt(this.colLast, data, 10, 4);
		IntBytes.putInt(this.flags, data, 14, 4);
		return data;
	}

	/**
	 * Builds a new record with only the last column and flags set, so the row bounds and first
	 * column stay 0.
	 */
	protected BiffRangeRecord(final int lastCol, final int sheetId) {
		super(434);
		this.colLast = lastCol;
		this.flags = sheetId;
	}

	private int rowFirst;
	private int rowLast;
	private int colFirst;
	protected int colLast;
	protected int flags;
	protected static final int NO_INDEX = -1;
}
