package com.valsalia.sql.excel;

import com.valsalia.global.ByteArrayBuffer;

/**
 * Cell record holding a row index, a column index and a format index.
 */
abstract class RowRangeRecord extends ContinuableRecord implements CellContent, //
		IndexSpan, BorderSideWriter {
	
	// Members.
	/** Row index. */
	private int row;
	
	/** Column index. */
	private int column;
	
	/** Cell value table index. */
	protected int formatIndex;
	
	
	/** Gets the row index. */
	public int getFirstIndex() {
		// The three fields are 16-bit values at offsets 0, 2 and 4, read and written in that
		// order.
		return this.row;
	} // getFirstIndex
	
	
	/** Gets the column index. */
	public int getLastIndex() {
		return this.column;
	} // getLastIndex
	
	
	/**
	 * Increases the value of the row index if the value of the current row index
	 * is greater than or equal to the parameter.
	 * 
	 * @param index
	 *            The row index.
	 */
	public void rowInserted(int index) {
		// Shift rule for an insert at index: a value at or after index moves up by one, e.g.
		// inserting at 5 turns 5 into 6 and leaves 4 alone.
		if (this.row >= index) {
			this.row++;
		}
	} // rowInserted
	
	
	/**
	 * Decreases the value of the row index if the value of the current row index
	 * is greater than the parameter.
	 * 
	 * @param index
	 *            The row index.
	 */
	public void rowRemoved(int index) {
		// Shift rule for a delete at index: only values above index move down; a value equal to
		// index is kept.
		if (this.row > index) {
			this.row--;
		}
	} // rowRemoved
	
	
	/**
	 * Increases the value of the column index if the value of the current
	 * column index is greater than or equal to the parameter.
	 * 
	 * @param index
	 *            The column index.
	 */
	public void columnInserted(int index) {
		// Same insert rule as rowInserted, applied to column.
		if (this.column >= index) {
			this.column++;
		}
	} // columnInserted
	
	
	/**
	 * Decreases the value of the column index if the value of the current
	 * column index is greater than the parameter.
	 * 
	 * @param index
	 *            The column index.
	 */
	public void columnRemoved(int index) {
		// Same delete rule as rowRemoved, applied to column.
		if (this.column > index) {
			this.column--;
		}
	} // columnRemoved
	
	
	/**
	 * Constructs a record from the data.
	 */
	protected RowRangeRecord(int recordIdent, ByteArrayBuffer stream) {
		super(recordIdent);
		this.row = stream.getInt(0, 2);
		this.column = stream.getInt(2, 2);
		this.formatIndex = stream.getInt(4, 2);
	} // Constructor
	
	
	/**
	 * Constructs a record from the index values.
	 */
	protected RowRangeRecord(int recordIdent, int row, int column,
			int formatIndex) {
		super(recordIdent);
		this.row = row;
		this.column = column;
		this.formatIndex = formatIndex;
	} // Constructor
	
	
	/** Writes the index values of this record. */
	protected void writeFields(ByteArrayBuffer stream) {
		stream.writeShort(this.row);
		stream.writeShort(this.column);
		stream.writeShort(this.formatIndex);
	} // writeFields

} // RowRangeRecord
