/*
 * Passes a record type and body straight to BinaryRecord and adds nothing.
 */
package com.valsalia.sql.excel;

import com.valsalia.global.ByteArrayBuffer;

class SizedRecord extends BinaryRecord {
	protected SizedRecord(final int recordType, final ByteArrayBuffer body) {
		super(recordType, body);
	}
}
