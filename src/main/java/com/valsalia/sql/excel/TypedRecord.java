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
	 * The first entry (type 0x29, whose byte the name writes) gives its 2-byte count; each entry then
	 * writes the area byte 0x3B and the parent's fields, and a later entry the union 0x10 after them.
	 */
	protected void writeData(ByteArrayBuffer buffer, BiffWorkbook wb) {
		if (type_ == 0x29) buffer.writeShort(count_);
		buffer.writeByte(0x3B);
		super.writeData(buffer, wb);
		if (type_ != 0x29) buffer.writeByte(0x10);
	}
}
