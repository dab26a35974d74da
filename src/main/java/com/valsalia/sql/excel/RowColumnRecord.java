package com.valsalia.sql.excel;

/**
 * 由两个 2 字节字段组成的 BIFF 记录。
 */
class RowColumnRecord extends ContinuableRecord {
	private int rowIndex;
	protected int colIndex;

	protected RowColumnRecord(int type, com.valsalia.global.ByteArrayBuffer in) {
		super(type);
		rowIndex = in.getInt(0, 2);
		colIndex = in.getInt(2, 2);
	}

	/**
	 * Builds a record of type 549 for writing. The row index stays 0.
	 */
	protected RowColumnRecord(int colIndex) {
		super(549);
		this.colIndex = colIndex;
	}

	protected byte[] serialize(BiffWorkbook workbook) {
		// The layout matches the reading constructor: row at offset 0 and column at offset 2, each
		// 2 bytes.
		byte[] bytes = new byte[4];
		com.valsalia.global.IntBytes.putInt(rowIndex, bytes, 0, 2);
		com.valsalia.global.IntBytes.putInt(colIndex, bytes, 2, 2);
		return bytes;
	}
}
