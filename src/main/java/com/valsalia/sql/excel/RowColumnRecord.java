package com.valsalia.sql.excel;

/**
 * 由两个 2 字节字段组成的 BIFF 记录。
 */
class RowColumnRecord extends ContinuableRecord {
	private int options;
	protected int height;

	protected RowColumnRecord(int type, com.valsalia.global.ByteArrayBuffer in) {
		super(type);
		options = in.getInt(0, 2);
		height = in.getInt(2, 2);
	}

	/**
	 * Builds a record of type 549 for writing. The options stay 0.
	 */
	protected RowColumnRecord(int height) {
		super(549);
		this.height = height;
	}

	protected byte[] serialize(BiffWorkbook workbook) {
		// The layout matches the reading constructor: options at offset 0 and height at offset 2,
		// each 2 bytes.
		byte[] bytes = new byte[4];
		com.valsalia.global.IntBytes.putInt(options, bytes, 0, 2);
		com.valsalia.global.IntBytes.putInt(height, bytes, 2, 2);
		return bytes;
	}
}
