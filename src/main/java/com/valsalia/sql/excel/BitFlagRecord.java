/*
 * Wraps a record whose inherited shortValue carries one flag in bit 8 (0x0100); the setter sets or
 * clears only that bit, e.g. clearing it turns 0x0105 into 0x0005.
 */
package com.valsalia.sql.excel;

import com.valsalia.global.ByteArrayBuffer;

class BitFlagRecord extends RecordBase {

	private final static int MASK_BIT8 = 0x0100;
	private final static short DEFAULT_CODE = 1217;

	protected BitFlagRecord(int sid, ByteArrayBuffer bytes) {
		super(sid, bytes);
	}

	protected BitFlagRecord() {
		super(129, DEFAULT_CODE);
	}

	protected boolean isBit8() {
		return (shortValue & MASK_BIT8) != 0;
	}

	protected void setBit8(boolean b) {
		if (b) {
			shortValue |= MASK_BIT8;
		} else {
			shortValue &= ~MASK_BIT8;
		}
	}
}
