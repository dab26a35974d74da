package com.valsalia.sql.excel;

import com.valsalia.global.ByteArrayBuffer;

/**
 * A record type paired with the buffer holding its body.
 */
class RecordBuffer {
	protected int recordType;
	protected ByteArrayBuffer buffer = new ByteArrayBuffer(1024);
}
