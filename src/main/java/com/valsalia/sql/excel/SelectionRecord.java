/*
 * Keeps the selection of a pane: its type, the split cell, the top row and a list of cell ranges.
 * It is read from a record body or built around a single cell. serialize writes exactly the layout
 * the stream constructor reads, so a record that is read and then written keeps its fields, apart
 * from columns above 255.
 */
package com.valsalia.sql.excel;

import com.valsalia.global.ByteArrayBuffer;
import com.valsalia.global.ObjectArrayList;

/** Defines the selected cell ranges of a pane. All indexes are zero-based. Immutable. */
class SelectionRecord extends ContinuableRecord {
	
	// Members.
	/** Pane type. */
	private byte paneType;
	
	/** Split position. */
	private int splitRow;
	
	/** Split position. */
	private int splitColumn;
	
	/** Top row. */
	private int topLeftRow;
	
	/** Selection list. */
	private ObjectArrayList selections;
	
	
	/**
	 * The selection is the single split cell; topLeftRow stays 0.
	 */
	protected SelectionRecord(byte paneType, int row, int column) {
		// Record type 29, for a new selection.
		super(29);
		this.paneType = paneType;
		this.splitRow = row;
		this.splitColumn = column;
		this.selections = new ObjectArrayList(1);
		// CellRange takes first row, first column, last row and last column, in that order.
		this.selections.add(new CellRange(row, column, row, column));
	} // Constructor
	
	
	protected SelectionRecord(int recordIdent, ByteArrayBuffer stream) {
		super(recordIdent);
		// Layout: pane type at byte 0, 16-bit split row, split column and top row at 1, 3 and 5,
		// selection count at 7, then 6-byte entries from byte 9. For example, two entries end at
		// byte 21.
		this.paneType = stream.getByte(0);
		this.splitRow = stream.getInt(1, 2);
		this.splitColumn = stream.getInt(3, 2);
		this.topLeftRow = stream.getInt(5, 2);
		// A count of 0 gives an empty list, and each entry needs 6 more bytes in the stream.
		int count = stream.getInt( 7, 2);
		this.selections = new ObjectArrayList(count);
		int offset = 9;
		for (int i = 0; i < count; i++) {
			int firstRow = stream.getInt(offset, 2);
			int lastRow = stream.getInt(offset + 2, 2);
			// Selection columns are single unsigned bytes (0 to 255).
			int firstColumn = stream.getUnsignedByte(offset + 4);
			int lastColumn = stream.getUnsignedByte(offset + 5);
			offset += 6;
			this.selections.add(new CellRange(firstRow, firstColumn,
					lastRow, lastColumn));
		}
	} // Constructor
	
	
	/** Returns the serialized form of the record. */
	protected byte[] serialize(BiffWorkbook workbook) {
		ByteArrayBuffer stream;
		// Fields are appended in order, so the body is 9 + 6 * n bytes for n ranges; one range
		// gives 15.
		stream = new ByteArrayBuffer();
		stream.writeByte(this.paneType);
		stream.writeShort(this.splitRow);
		stream.writeShort(this.splitColumn);
		stream.writeShort(this.topLeftRow);
		// The count is taken from the list, so it always matches the entries that follow.
		stream.writeShort(this.selections.size());
		for (int i = 0; i < this.selections.size(); i++) {
			CellRange range = (CellRange) this.selections.get(i);
			stream.writeShort(range.firstRow);
			stream.writeShort(range.lastRow);
			// Only the low 8 bits of each column are written, matching the one-byte columns read by the
			// stream constructor.
			stream.writeByte((byte) range.firstColumn);
			stream.writeByte((byte) range.lastColumn);
		}
		return (stream.toByteArray());
	} // serialize

} // SelectionRecord
