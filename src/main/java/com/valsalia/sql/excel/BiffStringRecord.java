package com.valsalia.sql.excel;

import com.valsalia.global.ByteArrayBuffer;
import com.valsalia.global.ByteUtils;
import com.valsalia.global.StringCodec;

/**
 * value holds a String (a read name is decoded with the workbook charset), or raw bytes decoded by
 * getString with the caller's charset.
 */
class BiffStringRecord extends ContinuableRecord {
	public String getString(final String charset) {
		if (this.value instanceof String) {
			return (String) this.value;
		}
		return StringCodec.decode((byte[]) this.value, charset);
	}

	protected void setValue(final String value) {
		this.value = value;
	}

	/**
	 * Layout: sheetOffset 4 bytes, flag at 4, type at 5, length byte at 6, text from 7.
	 */
	protected BiffStringRecord(final int recordId, final ByteArrayBuffer data,
			final BiffWorkbook workbook) {
		super(recordId);
		this.sheetOffset = data.getInt(0, 4);
		this.flag = data.getByte(4);
		this.type = data.getByte(5);
		final byte len = data.getByte(6);
		if (workbook.isBiff8()) {
			this.value = CellValues.decodeString(data.getBuffer(), 7,
					len);
		} else {
			this.value = StringCodec.decode(ByteUtils.subArray(data.getBuffer(), 7, len), workbook.getCharsetName());
		}
	}

	protected boolean isHidden() {
		return this.flag != 0;
	}

	protected boolean isTextType() {
		return this.type == 0;
	}

	protected boolean isFormula() {
		return this.type == 2;
	}

	protected byte[] serialize(final BiffWorkbook workbook) {
		final ByteArrayBuffer buf = new ByteArrayBuffer(64);
		buf.writeInt(this.sheetOffset);
		buf.writeByte(this.flag);
		buf.writeByte(this.type);
		final String s = this.getString(workbook.getCharsetName());
		// BIFF8 stores the character count. Older formats store the encoded byte count, e.g. 5
		// encoded bytes give size 12 and byte 6 set to 5.
		if (workbook.isBiff8()) {
			buf.writeByte((byte) s.length());
			CellValues.writeString(buf, s);
		} else {
			// the length byte at offset 6 is filled in after the text is written
			buf.setSize(7);
			buf.write(StringCodec.encode(s, workbook.getCharsetName()));
			buf.setByte(6, (byte) (buf.size() - 7));
		}
		return buf.toByteArray();
	}

	/**
	 * Builds record type 133; any nonzero flag means hidden.
	 */
	protected BiffStringRecord(final byte type, final boolean hidden,
			final String value) {
		super(133);
		this.flag = (hidden ? ((byte) 1) : 0);
		this.type = type;
		this.value = value;
	}

	protected int position;
	protected int sheetOffset;
	private byte flag;
	private byte type;
	private Object value;
	protected static final byte TYPE_TEXT = 0;
	protected static final byte TYPE_FORMULA = 2;
	protected static final byte TYPE_BOOL = 6;
}
