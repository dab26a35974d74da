/*
 * Keeps a record body as a byte array and serializes it by returning that same array, whatever the
 * workbook.
 */
package com.valsalia.sql.excel;

import com.valsalia.global.ByteArrayBuffer;

class BinaryRecord extends ContinuableRecord {
	private byte[] data;

	protected byte[] serialize(BiffWorkbook workbook) {
		return data;
	}

	protected BinaryRecord(int id, byte[] data) {
		super(id);
		this.data = data;
	}
	protected BinaryRecord(int id, ByteArrayBuffer data) {
		this(id, data.toByteArray());
	}
}
