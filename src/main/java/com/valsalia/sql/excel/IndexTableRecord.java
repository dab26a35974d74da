package com.valsalia.sql.excel;

import com.valsalia.global.ByteArrayBuffer;
import com.valsalia.global.IntList;

/** Defines row index table. */
class IndexTableRecord extends ContinuableRecord {
	
	// Members.
	/** Index interval. */
	private int interval;
	
	/** Index list. */
	private IntList indexes = new IntList();
	
	/** Value list. */
	private IntList values = new IntList();
	
	
	/**
	 * Constructs an index table record from the stream data.
	 */
	protected IndexTableRecord(int recordIdent, ByteArrayBuffer stream) {
		super(recordIdent);
		this.interval = stream.getInt(0, 2);
		
		int offset = 2;
		// Each entry takes 8 bytes: a 4-byte index, a 2-byte value and 2 bytes that are skipped.
		while (offset < stream.size()) {
			this.indexes.add(stream.getInt(offset, 4));
			offset += 4;
			this.values.add(stream.getInt(offset, 2));
			offset += 4; // value and reserved field
		}
	} // Constructor
	
	
	/**
	 * Constructs a empty index record.
	 */
	protected IndexTableRecord() {
		// The interval stays 0, so serialize chooses the step.
		super(255);
		
	} // Constructor
	
	
	/**
	 * Adds a entry to the list.
	 * 
	 * @param position
	 *            The list position.
	 * @param index
	 *            The first position index.
	 * @param recordOffset
	 *            The offset within its record.
	 */
	protected void addEntry(int position, int index, int recordOffset) {
		// A position at or past the end appends; otherwise later entries shift right. Both lists
		// change together so they stay parallel.
		if (position >= this.indexes.size()) {
			this.indexes.add(index);
			this.values.add(recordOffset);
		} else {
			this.indexes.insert(position, index);
			this.values.insert(position, recordOffset);
		}
	} // addEntry
	
	
	/** Gets the serialized data. */
	protected byte[] serialize(BiffWorkbook workbook) {
		int step;
		// With a positive interval, every entry is written and the interval is stored as the
		// header.
		if (this.interval > 0) {
			step = 1;
		} else {
			step = 8;
			// Otherwise the step grows from 8 until at most 128 steps fit. For example, 1100
			// entries give step 9 and write 123 entries.
			while (this.indexes.size() / step > 128) {
				step++;
			}
		}
		
		ByteArrayBuffer stream = new ByteArrayBuffer(256);
		stream.writeShort((this.interval > 0) ? this.interval : step);
		for (int i = 0; i < this.indexes.size(); i += step) {
			stream.writeInt(this.indexes.get(i));
			stream.writeShort(this.values.get(i));
			// Reserved field, always zero.
			stream.writeShort(0);
		}
		
		return (stream.toByteArray());
	} // serialize

} // IndexTableRecord
