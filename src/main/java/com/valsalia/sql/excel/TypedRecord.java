package com.valsalia.sql.excel;

import com.valsalia.global.ByteArrayBuffer;

class TypedRecord extends RangeHeaderRecord {
	byte type_;
	int count_;

	protected TypedRecord(byte type, int count, int rowMin, int columnMin, int rowMax, int columnMax, int rows) {
		super(rowMin, columnMin, rowMax, columnMax, rows);
		type_ = type;
		count_ = count;
	}

	/**
	 * Type byte and 2-byte count come first, then the parent's fields.
	 */
	protected void writeData(ByteArrayBuffer buffer, BiffWorkbook wb) {
		buffer.writeByte(type_);
		buffer.writeShort(count_);
		super.writeData(buffer, wb);
	}
}
