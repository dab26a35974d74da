package com.valsalia.sql.excel;

import com.valsalia.global.ByteArrayBuffer;
import com.valsalia.global.IntBytes;
import com.valsalia.global.IntList;

/** Defines row/column breaks. Immutable. */
class BreakRecord extends ContinuableRecord {
	
	// Members.
	/** Base index. */
	private int baseIndex;
	
	/** Deltas array. */
	private IntList deltas;
	
	
	/**
	 * Constructs a breakRecord from the data in this stream.
	 */
	protected BreakRecord(int recordIdent, ByteArrayBuffer stream) {
		super(recordIdent);
		// A 4-byte base index is followed by 2-byte deltas up to the end of the stream.
		this.baseIndex = stream.getInt(0, 4);
		
		int offset = 4;
		this.deltas = new IntList();
		while (offset < stream.size()) {
			this.deltas.add(stream.getInt(offset, 2));
			offset += 2;
		}
	} // Constructor
	
	
	/**
	 * Constructs a breakRecord from the delta information.
	 * 
	 * @param index
	 *            The index the base index is taken from.
	 * @param baseIndex
	 *            The value subtracted from the index.
	 * @param previousIndex
	 *            The index the first delta is taken from.
	 * @param indexes
	 *            A list of all the break indexes.
	 */
	protected BreakRecord(int index, int baseIndex, int previousIndex,
			IntList indexes) {
		super(215);
		
		// The stored base is index minus baseIndex.
		this.baseIndex = index - baseIndex;
		this.deltas = new IntList(indexes.size());
		int previousValue = previousIndex;
		// Each delta is taken from the previous break, the first from previousIndex. For example,
		// previousIndex 0 and breaks 5, 12, 20 give deltas 5, 7, 8.
		for (int i = 0; i < indexes.size(); i++) {
			int value = indexes.get(i);
			this.deltas.add(value - previousValue);
			previousValue = value;
		}
	} // Constructor

	
	/** Gets the serialized data. */
	protected byte[] serialize(BiffWorkbook workbook) {
		// The size is 4 bytes for the base plus 2 per delta, the layout the stream constructor
		// reads.
		byte[] data = new byte[4 + 2 * this.deltas.size()];
		IntBytes.putInt(baseIndex, data, 0, 4);
		int offset = 4;
		for (int i = 0; i < this.deltas.size(); i++) {
			IntBytes.putInt(this.deltas.get(i), data, offset, 2);
			offset += 2;
		}
		
		return (data);
	} // serialize
	
} // BreakRecord
