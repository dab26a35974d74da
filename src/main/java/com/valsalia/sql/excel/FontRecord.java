package com.valsalia.sql.excel;

import com.valsalia.global.ByteArrayBuffer;
import com.valsalia.global.StringCodec;

/** Font information. Immutable. */
class FontRecord extends ContinuableRecord {
	
	// Flag constants.
	private static final int ITALIC_MASK = 0x0002;
	private static final int STRIKEOUT_MASK = 0x0008;
	
	
	// Members.
	/** Height in points, stored in 1/20ths of a point. */
	protected int height;
	
	/** Flags. */
	private int flags;
	
	/** Weight. */
	private int weight;
	
	/** Color table index. */
	private int colorIndex;
	
	/** Superscript/subscript type. */
	private int escapement;
	
	/** Underline type. */
	private int underline;
	
	/** Font family. */
	private byte family;
	
	/** Character set. */
	private byte charset;
	
	/** Font name. */
	private String name;
	
	
	/** Determines if the italic flag is set. */
	private boolean isItalic() {
		return ((this.flags & ITALIC_MASK) != 0);
	} // isItalic
	
	
	/** Determines if the strikeout flag is set. */
	private boolean isStrikeout() {
		return ((this.flags & STRIKEOUT_MASK) != 0);
	} // isStrikeout
	
	
	/** Gets the name of the font. */
	protected String getFontName() {
		return (this.name);
	} // getName
	
	
	/**
	 * Constructs a font record from the data.
	 */
	protected FontRecord(int ident, ByteArrayBuffer stream, BiffWorkbook workbook) {
		super(ident);
		// Stored height is in 1/20ths of a point and integer division drops the fraction, so 230
		// (11.5 pt) becomes 11 points.
		this.height = stream.getInt(0, 2) / 20;
		this.flags = stream.getInt(2, 2);
		this.colorIndex = stream.getInt(4, 2);
		this.weight = stream.getInt( 6, 2);
		this.escapement = stream.getInt(8, 2);
		this.underline = stream.getByte(10);
		this.family = stream.getByte(11);
		this.charset = stream.getByte(12);
		// Byte 13 is not read; the name length sits at byte 14 and the name starts at byte 15.
		int nameLen = stream.getByte(14);
		if (workbook.isBiff8()) {
			// BIFF8 names are decoded with the cell string codec; other formats use the workbook
			// charset.
			this.name = CellValues.decodeString(stream.getBuffer(), 15, nameLen);
		} else {
			this.name = StringCodec.decode(stream.getBuffer(), 15, nameLen, workbook.getCharsetName());
		}
	} // Constructor
	
	
	/**
	 * Constructs a plain font with default values.
	 */
	protected FontRecord(String name, int height, byte family, byte charset) {
		// Not italic, not struck out, no escapement and no underline.
		this(name, height, false, false, 0x7fff, 0, 0, 0x190, family, charset);
	} // Constructor
	
	
	/**
	 * Constructs a font record from the values.
	 * 
	 * @param height
	 *            The font size in points.
	 * @param escapement
	 *            The superscript/subscript type of the font.
	 * @param underline
	 *            The underline type of the font.
	 * @param colorMapping
	 *            The color table index of the font.
	 * @param boldWeight
	 *            The weight value.
	 */
	protected FontRecord(String name, int height, boolean italic,
			boolean struckout, int colorMapping, int escapement, int underline,
			int boldWeight, byte family, byte charset) {
		super(49);
		this.height = height;
		this.flags = 0;
		if (italic) {
			this.flags |= ITALIC_MASK;
		}
		if (struckout) {
			this.flags |= STRIKEOUT_MASK;
		}
		this.weight = boldWeight;
		this.colorIndex = colorMapping;
		this.escapement = escapement;
		this.underline = underline;
		this.family = family;
		this.charset = charset;
		this.name = name;
	} // Constructor
	
	
	/** Gets the data in this font. */
	protected byte[] serialize(BiffWorkbook workbook) {
		ByteArrayBuffer buf;
		buf = new ByteArrayBuffer(16 + this.name.length() * 2);
		// Height is held in whole points, so it is scaled back to twentieths, e.g. 11 points is
		// written as 220.
		buf.writeShort(height * 20);
		buf.writeShort(flags);
		buf.writeShort(colorIndex);
		buf.writeShort(weight);
		buf.writeShort(escapement);
		buf.writeByte((byte) underline);
		buf.writeByte(family);
		buf.writeByte(charset);
		// The fixed fields fill bytes 0 to 12. The length goes at byte 14 and the name from byte
		// 15, matching what the stream constructor reads.
		int offset = 15;
		buf.setSize(offset);
		if (workbook.isBiff8()) {
			// In BIFF8 the length byte counts characters, so it is known before writing.
			buf.setByte(offset - 1, (byte) this.name.length());
			CellValues.writeString(buf, this.name);
		} else {
			buf.write(StringCodec.encode(this.name, workbook.getCharsetName()));
			// For other formats the length is the encoded byte count, known only after the encoded
			// name has been written.
			buf.setByte(offset - 1, (byte) (buf.size() - offset));
		}
		return (buf.toByteArray());
	} // serialize
	
	
	/** Compute a hash code. */
	public int hashCode() {
		// Only the name is hashed, which agrees with equals because equal fonts always have equal
		// names. Fonts that share a name share a hash code.
		return (this.name.hashCode());
	} // hashCode
	
	
	/**
	 * Determines if this font is equal to another object.
	 * 
	 * @param obj
	 *            the <code>Object</code> to compare this font against
	 * @return <code>true</code> if the object is a font record with the same
	 *         values; <code>false</code> otherwise.
	 */
	public boolean equals(Object obj) {
		if (obj == this) {
			return (true);
		}
		
		if (!(obj instanceof FontRecord)) {
			return (false);
		}
		
		FontRecord fontRecord = (FontRecord) obj;
		// Only the italic and strikeout bits of the flags are compared, so other flag bits never
		// make two fonts unequal.
		if ((this.height == fontRecord.height)
				&& (this.weight == fontRecord.weight)
				&& (this.colorIndex == fontRecord.colorIndex)
				&& (this.escapement == fontRecord.escapement)
				&& (this.underline == fontRecord.underline)
				&& (this.isItalic() == fontRecord.isItalic())
				&& (this.isStrikeout() == fontRecord.isStrikeout())
				&& (this.family == fontRecord.family)
				&& (this.charset == fontRecord.charset)
				&& ((this.name.equals(fontRecord.name)))) {
			return (true);
		} else {
			return (false);
		}
	} // equals
	
} // FontRecord
