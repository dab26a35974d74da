/*
 * Parses and rebuilds a record made of a 4-byte options field, four optional texts, two byte
 * blocks and a list of cell ranges. serialize writes these fields back in the same order. Each
 * text has a 2-byte character count, and its byte size comes from CellValues.stringByteLength.
 * Each block has a 2-byte length and a 2-byte reserved field, and each range takes 8 bytes.
 * Parsing clamps block lengths and the range count to the bytes left in the buffer.
 */
package com.valsalia.sql.excel;

class HeaderFooterRecord extends ContinuableRecord {
	protected CellRange[] getEntries() {
		return entries;
	}

	protected HeaderFooterRecord(int type, com.valsalia.global.ByteArrayBuffer in, BiffWorkbook workbook) {
		super(type);
		options = in.getInt(0, 4);
		int i = 4;
		int textLength = in.getInt(i, 2);
		i += 2;
		// A zero count leaves the text null, and serialize writes a null text as count 0, so empty
		// and absent texts round-trip the same way.
		if (textLength > 0) {
			headerText = CellValues.decodeString(in.getBuffer(), i, textLength);
			i += CellValues.stringByteLength(in.getBuffer(), i, textLength);
		}
		textLength = in.getInt(i, 2);
		i += 2;
		if (textLength > 0) {
			footerText = CellValues.decodeString(in.getBuffer(), i, textLength);
			i += CellValues.stringByteLength(in.getBuffer(), i, textLength);
		}
		textLength = in.getInt(i, 2);
		i += 2;
		if (textLength > 0) {
			evenHeaderText = CellValues.decodeString(in.getBuffer(), i, textLength);
			i += CellValues.stringByteLength(in.getBuffer(), i, textLength);
		}
		textLength = in.getInt(i, 2);
		i += 2;
		if (textLength > 0) {
			evenFooterText = CellValues.decodeString(in.getBuffer(), i, textLength);
			i += CellValues.stringByteLength(in.getBuffer(), i, textLength);
		}
		// 长度之后跟一个保留的 2 字节字段
		int formulaLength = in.getInt(i, 2);
		i += 2;
		i += 2;
		// Example: a declared length of 30 with only 10 bytes left copies 10 bytes, and serialize
		// later writes 10 as the length.
		formulaLength = Math.min(formulaLength, remaining(in, i));
		if (formulaLength > 0) {
			headerImage = new byte[formulaLength];
			System.arraycopy(in.getBuffer(), i, headerImage, 0, formulaLength);
			i += formulaLength;
		}
		formulaLength = in.getInt(i, 2);
		i += 2;
		i += 2;
		formulaLength = Math.min(formulaLength, remaining(in, i));
		if (formulaLength > 0) {
			footerImage = new byte[formulaLength];
			System.arraycopy(in.getBuffer(), i, footerImage, 0, formulaLength);
			i += formulaLength;
		}
		int count = in.getInt(i, 2);
		i += 2;
		// Each range needs 8 bytes, so 20 remaining bytes allow at most 2 entries whatever the
		// stored count says.
		count = Math.max(0, Math.min(count, remaining(in, i) / 8));
		entries = new CellRange[count];
		for (int j = 0; j < count; j++) {
			int firstRow = in.getInt(i, 2);
			int lastRow = in.getInt(i + 2, 2);
			int firstColumn = in.getInt(i + 4, 2);
			int lastColumn = in.getInt(i + 6, 2);
			i += 8;
			// The record order is first row, last row, first column, last column, while the
			// CellRange constructor takes first row, first column, last row, last column.
			entries[j] = new CellRange(firstRow, firstColumn, lastRow, lastColumn);

		}
	}

	/**
	 * Writes the fields in parse order. A null block is written as two zero shorts, and the
	 * reserved field is always written as 0.
	 */
	protected byte[] serialize(BiffWorkbook workbook) {
		com.valsalia.global.ByteArrayBuffer out = new com.valsalia.global.ByteArrayBuffer(512);
		out.writeInt(options);
		if (headerText == null) {
			out.writeShort(0);
		} else {
			out.writeShort(headerText.length());
			CellValues.writeString(out, headerText);
		}
		if (footerText == null) {
			out.writeShort(0);
		} else {
			out.writeShort(footerText.length());
			CellValues.writeString(out, footerText);
		}
		if (evenHeaderText == null) {
			out.writeShort(0);
		} else {
			out.writeShort(evenHeaderText.length());
			CellValues.writeString(out, evenHeaderText);
		}
		if (evenFooterText == null) {
			out.writeShort(0);
		} else {
			out.writeShort(evenFooterText.length());
			CellValues.writeString(out, evenFooterText);
		}
		if (headerImage == null) {
			out.writeShort(0);
			out.writeShort(0);
		} else {
			out.writeShort(headerImage.length);
			out.writeShort(0);
			out.write(headerImage);
		}
		if (footerImage == null) {
			out.writeShort(0);
			out.writeShort(0);
		} else {
			out.writeShort(footerImage.length);
			out.writeShort(0);
			out.write(footerImage);
		}
		out.writeShort(entries.length);
		for (int i = 0; i < entries.length; i++) {
			out.writeShort(entries[i].firstRow);
			out.writeShort(entries[i].lastRow);
			out.writeShort(entries[i].firstColumn);
			out.writeShort(entries[i].lastColumn);
		}
		return out.toByteArray();
	}

	/**
	 * Uses the smaller of the logical size and the backing array length, so a clamped length never
	 * lets arraycopy read past either; an offset beyond the end gives 0.
	 */
	private static int remaining(com.valsalia.global.ByteArrayBuffer in, int offset) {
		int limit = Math.min(in.size(), in.getBuffer().length);
		return Math.max(0, limit - offset);
	}

	private int options;
	private String headerText, footerText;
	private String evenHeaderText, evenFooterText;
	private byte[] headerImage, footerImage;
	private CellRange entries[];
}
