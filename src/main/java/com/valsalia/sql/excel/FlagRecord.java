/*
 * Stores a 2-byte record body as a boolean: reading treats only the value 1 as true, and
 * serializing writes 1 or 0 back in two bytes.
 */
package com.valsalia.sql.excel;

import com.valsalia.global.ByteArrayBuffer;
import com.valsalia.global.IntBytes;

class FlagRecord extends ContinuableRecord {
	protected boolean enabled;

	protected FlagRecord(int id, ByteArrayBuffer buffer) {
		super(id);
		int v = buffer.getInt(0, 2);
		enabled = v == 1;
	}

	protected FlagRecord(int id, boolean enabled) {
		super(id);
		this.enabled = enabled;
	}

	protected byte[] serialize(BiffWorkbook wb) {
		byte[] result = new byte[2];
		IntBytes.putInt(enabled ? 1 : 0, result, 0, 2);
		return result;
	}
}
