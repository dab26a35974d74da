package com.valsalia.sql.excel;

import com.valsalia.global.ByteArrayBuffer;
import com.valsalia.global.IntList;

/** Defines the palette. Custom colors are stored here. */
class PaletteRecord extends ContinuableRecord {
	
	// Members.
	/** Color list. */
	private IntList colors;
	
	
	/**
	 * Constructs a palette record from the stream data.
	 */
	protected PaletteRecord(int id, ByteArrayBuffer stream) {
		super(id);
		
		// A 16-bit count is followed by one 4-byte value per color.
		int count = stream.getInt(0, 2);
		int offset = 2;
		this.colors = new IntList(count);
		for (int i = 0; i < count; i++) {
			int color = stream.getInt(offset, 4);
			offset += 4;
			this.colors.add(color);
		}
	} // Constructor
	
	
	/**
	 * Constructs a new palette record from the default palette.
	 */
	protected PaletteRecord() {
		super(146);
		
		// 56 default entries. Serialize writes them in this order, so list position is a color's
		// place in the palette.
		int[] colorValues = { 0x000000, 0xFFFFFF, 0x0000FF, 0x00FF00, 0xFF0000,
				0x00FFFF, 0xFF00FF, 0xFFFF00, 0x000080, 0x008000, 0x800000,
				0x008080, 0x800080, 0x808000, 0xC0C0C0, 0x808080, 0xFF9999,
				0x663399, 0xCCFFFF, 0xFFFFCC, 0x660066, 0x8080FF, 0xCC6600,
				0xFFCCCC, 0x800000, 0xFF00FF, 0x00FFFF, 0xFFFF00, 0x800080,
				0x000080, 0x808000, 0xFF0000, 0xFFCC00, 0xFFFFCC, 0xCCFFCC,
				0x99FFFF, 0xFFCC99, 0xCC99FF, 0xFF99CC, 0xE3E3E3, 0xFF6633,
				0xCCCC33, 0x00CC99, 0x00CCFF, 0x0099FF, 0x0066FF, 0x996666,
				0x969696, 0x663300, 0x669933, 0x003300, 0x003333, 0x003399,
				0x663399, 0x993333, 0x333333 };
		this.colors = new IntList(colorValues.length);
		this.colors.addAll(0, colorValues, 0, colorValues.length);
	} // Constructor
	
	
	/**
	 * Gets the serialized data.
	 */
	protected byte[] serialize(BiffWorkbook workbook) {
		ByteArrayBuffer stream = new ByteArrayBuffer(256);
		// Same layout the stream constructor reads: 16-bit count, then 4 bytes per color.
		stream.writeShort(this.colors.size());
		for (int i = 0; i < this.colors.size(); i++) {
			stream.writeInt(this.colors.get(i));
		}
		
		return (stream.toByteArray());
	} // serialize

} // PaletteRecord
