package com.valsalia.sql.excel;

import com.valsalia.global.ByteArrayBuffer;
import com.valsalia.global.IntBytes;
import com.valsalia.global.ObjectList;

/** Multiple consecutive RK numeric values. Immutable. */
class MulRkRecord extends ContinuableRecord {
	
	// Members.
	/** Row index. */
	protected int row;
	
	/** First column index. */
	protected int firstColumn;
	
	/** Last column index. */
	private int lastColumn;
	
	/** Array of XF table indexes. */
	private int[] xfIndexes;
	
	/** Array of rk values. */
	private int[] rkValues;
	
	
	/**
	 * Constructs a mulRkRecord from the stream data.
	 */
	protected MulRkRecord(int ident, ByteArrayBuffer stream) {
		super(ident);
		this.row = stream.getInt(0, 2);
		this.firstColumn = stream.getInt(2, 2);
		// The last column is read from the final 2 bytes. For example, first 2 and last 4 give 3
		// entries of 6 bytes from offset 4.
		this.lastColumn = stream.getInt( stream.size() - 2, 2);
		
		int count = (this.lastColumn - this.firstColumn) + 1;
		// A last column below the first yields no entries.
		if (count < 0) {
			count = 0;
		}
		this.xfIndexes = new int[count];
		this.rkValues = new int[count];
		int offset = 4;
		for (int i = 0; i < count; i++) {
			this.xfIndexes[i] = stream.getInt(offset, 2);
			this.rkValues[i] = stream.getInt(offset + 2, 4);
			offset += 6;
		}
	} // Constructor
	
	
	/**
	 * Constructs a mulRkRecord from the objects.
	 * 
	 * @param cells
	 *            A list of object arrays holding a cell, its cell value and
	 *            its rk value.
	 * @param writer
	 *            The sheet writer that supplies the format indexes.
	 */
	protected MulRkRecord(ObjectList cells, SheetWriter writer) {
		super(189);
		
		// The list must not be empty. The first cell gives the row and the first column, and the
		// rest are taken as the following consecutive columns.
		IndexSpan firstObject = (IndexSpan) ((Object[]) cells.get(0))[0];
		this.row = firstObject.getFirstIndex();
		this.firstColumn = firstObject.getLastIndex();
		this.lastColumn = this.firstColumn + cells.size() - 1;
		this.xfIndexes = new int[cells.size()];
		this.rkValues = new int[cells.size()];
		
		for (int i = 0; i < cells.size(); i++) {
			Object[] entry = (Object[]) cells.get(i);
			// Element 1 of each entry supplies the XF index and element 2 the rk value as a
			// Number.
			this.xfIndexes[i] = writer.getFormatIndex((CellContent) entry[1]);
			this.rkValues[i] = ((Number) entry[2]).intValue();
		}
	} // Constructor
	
	
	/** Gets the serialized data. */
	protected byte[] serialize(BiffWorkbook workbook) {
		// The size is 4 header bytes, 6 bytes per value and 2 trailing bytes for the last column.
		byte[] data = new byte[((this.rkValues.length * 6) + 6)];
		IntBytes.putInt(this.row, data, 0, 2);
		IntBytes.putInt(this.firstColumn, data, 2, 2);
		int offset = 4;
		for (int i = 0; i < this.xfIndexes.length; i++) {
			IntBytes.putInt(this.xfIndexes[i], data, offset, 2);
			IntBytes.putInt(this.rkValues[i], data, offset + 2, 4);
			offset += 6;
		}
		
		// The last column is derived from the array length, not from lastColumn.
		IntBytes.putInt(this.firstColumn + this.xfIndexes.length - 1, data,
				offset, 2);

		return (data);
	} // serialize
	
	
	/** Gets the number of columns represented by this record. */
	protected int getCount() {
		return (this.xfIndexes.length);
	} // getCount
	
	
	/** Gets the format index. */
	protected int getXfIndex(int column) {
		// column is the position within this record, counted from firstColumn, not a sheet column.
		return (this.xfIndexes[column]);
	} // getXfIndex
	
	
	/** Gets the rk value. */
	protected int getRawValue(int column) {
		return (this.rkValues[column]);
	} // getRawValue
	
} // MulRkRecord
