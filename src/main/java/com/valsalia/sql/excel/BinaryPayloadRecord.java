/*
 * Wraps a buffered record body as raw bytes, written back unchanged.
 */
package com.valsalia.sql.excel;

import com.valsalia.global.ByteArrayBuffer;

class BinaryPayloadRecord extends BinaryRecord {
	protected BinaryPayloadRecord(int id, ByteArrayBuffer in) {
		super(id, in);
	}
}
