/*
 * Holds the text of a string record, decoded from the input only when its first two bytes are zero
 * and written back in that same layout, with the text's encoding chosen by the workbook version.
 */
package com.valsalia.sql.excel;

import com.valsalia.global.ByteArrayBuffer;

class StringRecord extends ContinuableRecord {

	protected String text;
	protected boolean compressed;

	protected StringRecord(int type, ByteArrayBuffer bytes, BiffWorkbook book) {
		super(type);
		// Zero in bytes 0-1 marks this layout: the character count is the unsigned byte at 6 and
		// the text starts at 7, decoded by CellValues for BIFF8 and with the workbook charset
		// otherwise.
		if (bytes.getInt(0, 2) == 0) {
			compressed = true;
			int charLength = bytes.getUnsignedByte(6);
			if (book.isBiff8()) {
				text = CellValues.decodeString(bytes.getBuffer(), 7, charLength);
			} else {
				text = com.valsalia.global.StringCodec.decode(bytes.getBuffer(), 7, charLength, book.getCharsetName());
			}
		}
	}

	protected byte[] serialize(BiffWorkbook book) {
		final ByteArrayBuffer bytes = new ByteArrayBuffer(100);
		if (compressed) {
			bytes.setSize(7);
			if (book.isBiff8()) {
				bytes.setByte(6, (byte) text.length());
				CellValues.writeString(bytes, text);
			} else {
				bytes.write(com.valsalia.global.StringCodec.encode(text, book.getCharsetName()));
				// Set after encoding, so the length byte counts encoded bytes: the buffer size
				// minus the 7 header bytes.
				bytes.setByte(6, (byte) (bytes.size() - 7));
			}
			bytes.writeByte(2);
			bytes.writeByte(0);
			bytes.writeByte(28);
			bytes.writeByte(23);
		}

		return bytes.toByteArray();
	}
}
