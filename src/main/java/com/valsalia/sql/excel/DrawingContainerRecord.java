package com.valsalia.sql.excel;

import java.sql.SQLException;

import com.valsalia.global.ByteArrayBuffer;
import com.valsalia.global.ObjectArrayList;

/** Wrapper for multiple ESCHER records. */
class DrawingContainerRecord extends ContinuableRecord {
	
	// Members.
	/** Base offset used when matching object records. */
	protected int offset;

	/** Drawing records. */
	private ObjectArrayList records = new ObjectArrayList();
	
	
	/** Gets the number of records. */
	protected int getRecordCount() {
		return (this.records.size());
	} // getRecordCount
	
	
	/** Gets the record specified by index. */
	protected EscherRecord getRecord(int index) {
		return ((EscherRecord) this.records.get(index));
	} // getRecord
	
	
	/** Adds a new record to the container. */
	protected void addRecord(EscherRecord record) {
		if (this.records == null)
			this.records = new ObjectArrayList();

		// Bodies are laid out back to back from offset 4. For example, if the first record has
		// length 20, the second starts at 24.
		int start;
		if (this.records.size() == 0) {
			start = 4;
		} else {
			EscherRecord previousRecord = getRecord(this.records.size() - 1);
			start = previousRecord.bodyStart + previousRecord.getLength();
		}
		record.bodyStart = start;
		this.records.add(record);
	} // addRecord
	
	
	/**
	 * Constructs a drawing record from the record data.
	 */
	protected DrawingContainerRecord(int ident, ByteArrayBuffer stream) throws SQLException {
		super(ident);
		// Records are parsed one after another until the stream ends, each read at the end of the
		// previous one.
		for (int i = 0; i < stream.size();) {
			EscherRecord r = new EscherRecord(stream, i);
			addRecord(r);
			i += r.getLength();
		}
	} // Constructor
	
	
	/**
	 * Constructs an empty drawing container record.
	 */
	protected DrawingContainerRecord() {
		super(236);
	} // Constructor
	
	
	/**
	 * Searches the records for a object record.
	 * 
	 * @param objectRecord
	 *            A object record found after the escher records.
	 * @return The escher record corresponding to the object record.
	 */
	protected EscherRecord findRecord(ObjectRecord objectRecord)
			throws SQLException {
		// A null object record never matches.
		if (objectRecord == null) {
			return (null);
		}
		
		for (int i = 0; i < getRecordCount(); i++) {
			EscherRecord escherRecord = getRecord(i);
			if (escherRecord.isContainer()) {
				// A container matches when the object record's position equals the base offset plus
				// the position just past the container's data.
				if (objectRecord.position == this.offset
						+ escherRecord.bodyStart + escherRecord.dataLength) {
					return (escherRecord);
				}
				
				// Search by object id.
				if (escherRecord.extra != null) {
					// When extra is set, its first element must hold an ObjectRecord; it is used
					// to match by object id.
					ObjectRecord objectRecord2 = (ObjectRecord) escherRecord.extra[0];
					if (objectRecord.objectId == objectRecord2.objectId) {
						return (escherRecord);
					}
				}
			}
		}
		return (null);
	} // findRecord

	
	/**
	 * Searches the records for an object id.
	 *
	 * @param objectIndex
	 *            The object id to look for.
	 * @return The escher record corresponding to the object id.
	 */
	protected EscherRecord findRecordByIndex(int objectIndex)
			throws SQLException {
		for (int i = 0; i < getRecordCount(); i++) {
			EscherRecord escherRecord = getRecord(i);
			if (escherRecord.isContainer()) {
				// Search by object id.
				if (escherRecord.extra != null) {
					ObjectRecord objectRecord2 = (ObjectRecord) escherRecord.extra[0];
					if (objectIndex == objectRecord2.objectId) {
						return (escherRecord);
					}
				}
			}
		}
		return (null);
	}

	
	/** Gets the serialized data. */
	protected byte[] serialize(BiffWorkbook workbook) {
		ByteArrayBuffer stream;
		stream = new ByteArrayBuffer(256);
		for (int i = 0; i < getRecordCount(); i++) {
			EscherRecord record = getRecord(i);
			// Body starts are recomputed from what has actually been written, so they stay valid
			// after records are added or changed.
			record.bodyStart = 4 + stream.size();
			record.writeTo(stream);
		}
		return (stream.toByteArray());
	} // serialize

} // DrawingContainerRecord
