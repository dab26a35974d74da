/*
 * Record whose body is a single 16-bit value. The value is read from the buffer's first two bytes
 * or passed in directly, and serialize writes it back as two bytes.
 */
package com.valsalia.sql.excel;

import com.valsalia.global.ByteArrayBuffer;
import com.valsalia.global.IntBytes;

class RecordBase extends ContinuableRecord
{
	protected short shortValue;

	protected RecordBase(final int recType, final ByteArrayBuffer reader)
	{
		super(recType);
		// The cast keeps only the low 16 bits of the value read.
		shortValue = (short) reader.getInt(0, 2);
	}

	protected RecordBase(final int recType, final short shortValue)
	{
		super(recType);
		this.shortValue = shortValue;
	}

	protected byte[] serialize(final BiffWorkbook workbook)
	{
		final byte[] b = new byte[2];
		IntBytes.putInt(shortValue, b, 0, 2);

		return b;
	}
}
