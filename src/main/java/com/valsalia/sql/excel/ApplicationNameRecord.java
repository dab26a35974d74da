package com.valsalia.sql.excel;

import com.valsalia.global.ByteArrayBuffer;
import com.valsalia.global.StringCodec;

/**
 * Defines the application name.
 */
class ApplicationNameRecord extends ContinuableRecord {

	// Members.
	/** Application name. */
	protected String applicationName;

	/**
	 * Constructs a applicationNameRecord.
	 */
	protected ApplicationNameRecord(int id, ByteArrayBuffer stream, BiffWorkbook workbook) {
		super(id);
		// Any exception while decoding falls back to the default name.
		try {
			if (workbook.isBiff8()) {
				// BIFF8 has a 16-bit length and text from byte 2; older formats have a one-byte
				// length and text from byte 1.
				int nameLen = stream.getInt(0, 2);
				applicationName = CellValues.decodeString(stream.getBuffer(), 2, nameLen);
			} else {
				byte byteStrLen = stream.getByte( 0 );
				this.applicationName = StringCodec.decode(stream.getBuffer(), 1, byteStrLen, workbook.getCharsetName());
			}
		} catch (Exception e) {
			applicationName = "Sheet Engine"; // default.
		}
	} // Constructor

	/** Constructs a applicationNameRecord. */
	protected ApplicationNameRecord() {
		super(92);

		// A new record has no name yet, so this always sets the default.
		if (applicationName == null) {
			applicationName = "Sheet Engine"; // default.
		}
	} // Constructor

	/** Gets the serialized form of the record. */
	protected byte[] serialize(BiffWorkbook workbook) {
		int size;
		ByteArrayBuffer stream = new ByteArrayBuffer(112);
		// BIFF8 records are padded to 112 bytes, others to 54. The length field is set before the
		// text in BIFF8 and after encoding otherwise.
		if (workbook.isBiff8()) {
			stream.setSize(2); // length
			stream.setShort(0, this.applicationName.length());
			CellValues.writeString(stream, this.applicationName);
			size = 112;
		} else {
			stream.setSize(1);
			stream.write(StringCodec.encode(this.applicationName, workbook.getCharsetName()));
			stream.setByte(0, (byte) (stream.size() - 1));
			size = 54;
		}

		// Content longer than the record size gets no padding and is not cut.
		for (int i = size - stream.size(); i > 0; i--) {
			// Pads with spaces up to the record size.
			stream.writeByte(0x20);
		}

		return (stream.toByteArray());
	} // serialize

} // ApplicationNameRecord
