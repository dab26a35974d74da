/*
 * Holds two 2-byte values, minIndex at offset 0 and maxIndex at offset 2, either read from a
 * record body or given for a new type-140 record; serialize writes them back in the same 4-byte
 * layout.
 */
package com.valsalia.sql.excel;

class SpanRecord extends ContinuableRecord {
	private int minIndex, maxIndex;

	protected SpanRecord(int type, com.valsalia.global.ByteArrayBuffer in) {
		super(type);
		minIndex = in.getInt(0, 2);
		maxIndex = in.getInt(2, 2);
	}

	protected SpanRecord(int min, int max) {
		super(140);
		minIndex = min;
		maxIndex = max;
	}

	protected byte[] serialize(BiffWorkbook workbook) {
		byte[] bytes = new byte[4];
		com.valsalia.global.IntBytes.putInt(minIndex, bytes, 0, 2);
		com.valsalia.global.IntBytes.putInt(maxIndex, bytes, 2, 2);
		return bytes;
	}
}
