package com.valsalia.sql.excel;

import com.valsalia.global.ByteArrayBuffer;

/**
 * The read position in the record stream and the buffer holding the last record's body.
 */
class RecordBuffer {
	protected int position;
	protected ByteArrayBuffer buffer = new ByteArrayBuffer(1024);
}
