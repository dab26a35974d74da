/*
 * Reads and writes a BIFF record whose first 2 bytes pack a flag bit (0x8000) and a 12-bit
 * xfIndex. When the flag is set, two raw bytes follow; otherwise a text follows. The reading
 * constructor and serialize use the same layout, chosen by workbook.isBiff8(): BIFF8 text has a
 * 2-byte character count and goes through CellValues, while older text has a 1-byte length and
 * uses the workbook charset. The second constructor builds a flagged type-659 record for writing.
 */
package com.valsalia.sql.excel;

class CellFormatRecord extends ContinuableRecord {
	protected int xfIndex;

	protected CellFormatRecord(int type, com.valsalia.global.ByteArrayBuffer in, BiffWorkbook workbook) {
		super(type);
		int nameLength = in.getInt(0, 2);
		// Example: a first field of 0x8005 sets compressed and gives xfIndex 5; the bits 0x7000
		// are neither kept nor written back.
		compressed = (nameLength & 0x8000) != 0;
		xfIndex = nameLength & 0xFFF;
		if (compressed) {
			firstByte = in.getByte(2);
			secondByte = in.getByte(3);
		} else if (workbook.isBiff8()) {
			nameLength = in.getInt(2, 2);
			text = CellValues.decodeString(in.getBuffer(), 4, nameLength);
		} else {
			nameLength = in.getByte(2);
			text = com.valsalia.global.StringCodec.decode(in.getBuffer(), 3, nameLength, workbook.getCharsetName());
		}
	}

	/**
	 * Builds a flagged record, so serialize writes only the two bytes and never reads text, which
	 * stays null here.
	 */
	protected CellFormatRecord(int xfIndex, byte firstByte) {
		super(659);
		compressed = true;
		this.xfIndex = xfIndex;
		this.firstByte = firstByte;
		secondByte = -1;
	}

	protected static final byte KIND_0 = 0;
	protected static final byte KIND_1 = 1;
	protected static final byte KIND_2 = 2;
	protected static final byte KIND_3 = 3;
	protected static final byte KIND_4 = 4;
	protected static final byte KIND_5 = 5;
	protected static final byte KIND_6 = 6;
	protected static final byte KIND_7 = 7;
	protected static final byte KIND_8 = 8;
	protected static final byte KIND_9 = 9;

	protected byte[] serialize(BiffWorkbook workbook) {
		com.valsalia.global.ByteArrayBuffer out = new com.valsalia.global.ByteArrayBuffer();
		int flag = 0;
		if (compressed) {
			flag |= 0x8000;
		}
		out.setShort(0, flag | (xfIndex & 0xFFF));
		if (compressed) {
			out.setSize(2);
			out.writeByte(firstByte);
			out.writeByte(secondByte);
		} else if (workbook.isBiff8()) {
			out.setSize(4);
			// The count is text.length() in characters, which matches what the reading constructor
			// passes to decodeString.
			out.setShort(2, text.length());
			CellValues.writeString(out, text);

		} else {
			out.setSize(3);
			out.write(com.valsalia.global.StringCodec.encode(text, workbook.getCharsetName()));
			// The length byte at offset 2 is filled after the text is appended, so it holds the
			// encoded byte count, not the character count: 5 encoded bytes give size 8 and length
			// 5.
			out.setByte(2, (byte) (out.size() - 3));
		}
		return out.toByteArray();
	}

	private boolean compressed;
	private String text;
	private byte firstByte, secondByte;
}
