/*
 * Reads a 4-byte shared-string index at offset 6 of the body, or takes it from the caller for a
 * new type-253 record. serialize writes the index after writeFields.
 */
package com.valsalia.sql.excel;

/**
 * 记录共享字符串表下标的单元格记录，读取时即解析出对应的字符串。
 */
class SharedStringRecord extends RowRangeRecord {
	private int stringIndex;
	private String value;

	public Object getValue() {
		return value;
	}

	/**
	 * 12 is the value of java.sql.Types.VARCHAR.
	 */
	public int getValueType() {
		return 12;
	}

	protected SharedStringRecord(int type, com.valsalia.global.ByteArrayBuffer in, BiffWorkbook workbook) {
		super(type, in);
		stringIndex = in.getInt(6, 4);
		// The string is looked up once here, so getValue returns it without consulting the table
		// again.
		value = workbook.getSharedStrings().getString(stringIndex);
	}

	protected SharedStringRecord(IndexSpan range, int xfIndex, int stringIndex, BiffWorkbook workbook) {
		super(253, range.getFirstIndex(), range.getLastIndex(), xfIndex);
		this.stringIndex = stringIndex;
		value = workbook.getSharedStrings().getString(stringIndex);
	}

	protected byte[] serialize(BiffWorkbook workbook) {
		com.valsalia.global.ByteArrayBuffer out = new com.valsalia.global.ByteArrayBuffer(60);
		writeFields(out);
		out.writeInt(stringIndex);
		return out.toByteArray();
	}
}
