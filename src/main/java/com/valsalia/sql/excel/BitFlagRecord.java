package com.valsalia.sql.excel;

import com.valsalia.global.BinaryBuffer;

class BitFlagRecord extends ShortValueRecord {

	private final static int MASK_BIT8 = 0x0100;
	private final static short DEFAULT_CODE = 1217;

	protected BitFlagRecord(int sid, BinaryBuffer bytes) {
		super(sid, bytes);
	}

	protected BitFlagRecord() {
		super(129, DEFAULT_CODE);
	}

	protected boolean isBit8() {
		return (flags & MASK_BIT8) != 0;
	}

	/**
	 * Only MASK_BIT8 changes; the other bits of flags are kept.
	 */
	protected void setBit8(boolean b) {
		if (b) {
			flags |= MASK_BIT8;
		} else {
			flags &= ~MASK_BIT8;
		}
	}
}
