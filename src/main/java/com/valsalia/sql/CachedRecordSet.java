/*
 * Keeps pending row changes on top of a stored table. New rows go in headRecords under negative
 * record numbers, and changes to stored rows go in tailRecords. writeRecord and updateRecord add
 * or take back a pending record and keep the in-memory indexer in step. Reads, seeks and range
 * scans lay pending data over what the base class returns. Cursor moves run from stored rows on
 * into head rows, and in mode 1 recordCache redirects the positions of removed new rows.
 */
package com.valsalia.sql;

import com.valsalia.collection.PositionList;
import com.valsalia.concurrent.BufferConfig;
import com.valsalia.global.ByteArrayIndex;
import com.valsalia.global.ByteUtils;
import com.valsalia.global.BytesMap;
import com.valsalia.global.IntList;
import com.valsalia.global.SQLState;
import com.valsalia.global.ValueCodec;
import com.valsalia.sort.Condition;
import com.valsalia.sort.Expressions;
import com.valsalia.sql.common.TableProperties;

import java.sql.SQLException;

public class CachedRecordSet extends BaseRecordSet {

	private RecordList	headRecords	= new RecordList();	// new records, kept under negative record numbers.
	private RecordList	tailRecords	= new RecordList();	// pending changes of stored records.
	/**
	 * In mode 1, removeRecord links the position of a removed new record to bufferRow.position.
	 * getRecordBytes, seekRecord and moveRelative follow that link when a negative record number
	 * is no longer in the head list.
	 */
	private BytesMap	recordCache	= new BytesMap();
	/**
	 * Record number treated as the end of the rows; it starts at -1. seekRecord and moveRelative
	 * stop at it through moveToLast, and prevRecord steps it down.
	 */
	private int			cursor	= -1;

	CachedRecordSet(TransactionalConnection conn, String table, TableProperties props, int format, BufferConfig deletedParam) {
		super(conn, table, props, format, deletedParam);
	}

	/**
	 * A negative record number files the record in the head list, and any other number files it in
	 * the tail list. The indexer then changes by code: -77 and 73 add the new data as a key, 76
	 * swaps the old key for the new one, and 77 removes the old key.
	 */
	public void writeRecord(int indexOpCode, CacheRecord record) throws SQLException {
		int recNo = locateRecord(record.position);
		if (recNo < 0) {	// new record.
			headRecords.add(record, recNo);
		} else {
			tailRecords.add(record, recNo);
		}
		if (indexer != null) {
			switch (indexOpCode) {
			case -77:
			case 73:
				indexer.addKey(recNo, record.data, 0, record.data.length, tableMeta.format, tableMeta.collate);
				break;
			case 76:
				indexer.replaceKey(recNo, record.oldData, 0, record.oldData.length, record.data, 0,record.data.length, tableMeta.format, tableMeta.collate);
				break;
			case 77:
				indexer.removeKey(recNo, record.oldData, 0, record.oldData.length,tableMeta.format, tableMeta.collate);
				break;
			}
		}
	}

	/**
	 * Takes the pending record back out and undoes the index change writeRecord made for the same
	 * code, so added keys are removed and a removed old key is added again. Nothing is indexed
	 * when no pending record exists.
	 */
	public void updateRecord(BufferRow bufferRow) throws SQLException {
		int recNo = locateRecord(bufferRow.position);
		CacheRecord record;
		if (recNo < 0) {
			record = (CacheRecord) headRecords.take(recNo);
		} else {
			record = (CacheRecord) tailRecords.take(recNo);
		}
		if (record != null && indexer != null) {
			switch (bufferRow.opCode) {
			case -77:
			case 73:
				indexer.removeKey(recNo, record.data, 0, record.data.length,tableMeta.format, tableMeta.collate);
				break;
			case 76:
				indexer.replaceKey(recNo, record.data, 0, record.data.length, record.oldData,0, record.oldData.length, tableMeta.format, tableMeta.collate);
				break;
			case 77:
				indexer.addKey(recNo, record.oldData, 0, record.oldData.length,tableMeta.format, tableMeta.collate);
				break;
			}
		}
	}

	/**
	 * For a stored row with no pending change, the caller's buffer bbuf is returned as is;
	 * otherwise the pending data comes back through ByteUtils.copyOf.
	 */
	public byte[] getRecordBytes(byte[] pos, byte[] bbuf) throws SQLException {
		int recNo = locateRecord(pos);
		CacheRecord record = recNo < 0 ? (CacheRecord) headRecords.find(recNo) : (CacheRecord) tailRecords.find(recNo);
		if (record == null) {
			if (recNo >= 0) {
				return bbuf; // no change.
			} else if (tableOptions.mode == 1) {
				byte[] primary = (byte[]) recordCache.get(pos);
				if (primary != null) {
					return getRecordBytes(primary, bbuf);
				}
			}
			if (record == null) {
				throw SQLState
					.SQLException("Failed to go Record " +
						ValueCodec.toText(pos,null)+" of table " + getTableName(),
							393216);
			}
		}
		return ByteUtils.copyOf(record.data);
	}

	/**
	 * Tail records change rows already in the base count, so only head records are added.
	 */
	public int countRecords(boolean option) throws SQLException {
		return countBaseRecords(option)+headRecords.size();
	}

	/**
	 * Only the head list is searched, so this drops only a pending new record and its index key.
	 */
	protected void removeRecord(byte[] pos, BufferRow bufferRow)
			throws SQLException {
		int recNo = locateRecord(pos);
		CacheRecord record = (CacheRecord) headRecords.remove(recNo);
		if (record != null) {
			if (indexer != null) {
				indexer.removeKey(recNo,
						record.data, 0, record.data.length,tableMeta.format, tableMeta.collate);
			}
			if (tableOptions.mode == 1) {
				recordCache.put(pos, bufferRow.position);
			}
		}
	}

	public void resetRecords() {
		super.resetRecords();
		clearPending();
	}

	public void clearAllRecords() {
		super.resetRecords();
		clearPending();
	}

	/**
	 * Every pending record's position is released before both lists and the indexer are emptied.
	 */
	private void clearPending() {
		for (int i = 0; i < headRecords.size(); i++) {
			release(((CacheRecord)headRecords.get(i)).position);
		}
		headRecords.clear();

		for (int i = 0; i < tailRecords.size(); i++) {
			release(((CacheRecord)tailRecords.get(i)).position);
		}
		tailRecords.clear();

		if (indexer != null)
			indexer.clear();
	}

	/**
	 * Skips deleted records and handles head records before tail records. Each remaining record
	 * puts its key into the indexer and stores the evaluated source in newIndex under its list
	 * position i.
	 */
	protected void flushPending(KeyBuilder newIndex) throws SQLException {
		for (int i = 0; i < headRecords.size(); i++) {
			CacheRecord record = (CacheRecord) headRecords.get(i);
			if (RecordFlags.isDeleted(record.data))
				continue;
			indexer.putKey(locateRecord(record.position), record.data, 0,
					record.data.length);
			newIndex.store(Expressions.evaluate(
					newIndex.source(), tableMeta.format, tableMeta.collate), i, tableMeta.collate);
		}
		for (int i = 0; i < tailRecords.size(); i++) {
			CacheRecord record = (CacheRecord) tailRecords.get(i);
			if (RecordFlags.isDeleted(record.data))
				continue;
			indexer.putKey(locateRecord(record.position), record.data, 0,
					record.data.length);
			newIndex.store(Expressions.evaluate(
					newIndex.source(), tableMeta.format, tableMeta.collate), i, tableMeta.collate);
		}
	}

	/**
	 * A pending tail change clears seek when the record is deleted, fails the bound filter, or
	 * encodes to a key other than seeko. A null or cleared seek falls back to an indexer search,
	 * and a nonzero hit becomes a position through fetchRecord.
	 */
	public byte[] lookupRecord(byte[] seek, byte[] seeko,Object ignored, RowEvaluator ignoredRow,
		SeekBound seekBoundTag, int side, String collateOrder) throws SQLException {
		Object keyValue = null;
		if (seek != null) {
			int recNo = locateRecord(seek);
			CacheRecord record = (CacheRecord) tailRecords.find(recNo);
			if (record != null) {
				if (RecordFlags.isDeleted(record.data)) {
					seek = null;
				} else {
					// Loading the row and evaluating against it both use ignoredRow, so they run
					// under its lock as one step.
					synchronized (ignoredRow) {
						ignoredRow.load(record.position, record.data);
						if (seekBoundTag.filter != null
								&& !Expressions.matches(
										seekBoundTag.filter, side, collateOrder)) {
							seek = null;	// row filtered.
						} else {
							keyValue = Expressions.evaluate(seekBoundTag.key, side,
									collateOrder);
						}
					}
					if (seek != null) {
						byte[] acl = seekBoundTag.encode(keyValue, collateOrder);
						if (!ByteUtils.bytesEqual(acl, seeko)) {
							seek = null;
						}
					}
				}
			}
		}
		if (seek == null) {
			KeyBuilder newIndex = buildKey(seekBoundTag);
			int found = indexer.search(newIndex, ignored, tableMeta, tableMeta.collate);
			if (found != 0) {
				seek = fetchRecord(found);
			}
		}
		return seek;
	}

	/**
	 * Puts the record in cursor slot 0 before a condition is checked against it.
	 */
	protected static void loadRecord(RecordCursor state, CacheRecord record) {
		state.positions[0] = record.position;
		state.setRow(0, record.data);
	}

	protected int countBaseRecords(boolean option) throws SQLException {
		return super.countRecords(option);
	}

	protected boolean hasNoPending() {
		return tailRecords.size() == 0 && headRecords.size() == 0;
	}

	/**
	 * The first bound condition gives the starting rows, and each further condition narrows them.
	 * The loop stops once no rows remain, and the result keeps the first condition's order.
	 */
	protected ResultRows filterRows(CursorState state, Object[] boundTag, int[] seekBound, int count)
			throws SQLException {
		if (hasNoPending()) {
			return super.filterRows(state, boundTag, seekBound, count);
		} else {
			TagCondition primaryTag = (TagCondition) boundTag[seekBound[0]];
			RowSet leftRows = scanRange(state, primaryTag, count);
			int combineMode = primaryTag.combineMode;
			int i = 1;
			while (i < seekBound.length && leftRows.size() != 0) {
				TagCondition tag = (TagCondition)boundTag[seekBound[i]];
				leftRows = intersectStep(combineMode, state, leftRows, tag,
				 		count);
				i++;
			}
			return leftRows.withOrder(primaryTag.order);
		}
	}
	
	/**
	 * Up to 8 left rows are checked one by one against the tag. A larger set scans the tag's own
	 * range and combines the two sets with combineMode.
	 */
	private final RowSet intersectStep(int combineMode, CursorState state,RowSet leftRows,TagCondition tag, int count) throws SQLException{
		String name = null;
    	if(leftRows.size() <= 8){
   			PositionList leftSet = collectMatches((RecordCursor)state,leftRows, tag, count);
   			return new ListRowSet(name, leftSet, leftRows.direction);
    	}else{
    		RowSet rightRows = scanRange(state, tag, count);
    		return RowSetOps.combine(name, combineMode, leftRows, rightRows);
    	}
	}

	/**
	 * A position is kept only when its row loads, is not deleted and matches pred.
	 */
	private PositionList collectMatches(RecordCursor cursor,
			RowSet rows, Condition pred, int format) throws SQLException {
		PositionList out = new PositionList(rows.size());
		rows.rewind();
		while (rows.next()) {
			if (seekRecord(rows.current(), cursor, 1)) {
				if (!RecordFlags.isDeleted(cursor.rows[0])) {
					if (Expressions.matches(pred, format, collateName)) {
						out.add(rows.current());
					}
				}
			}
		}
		return out;
	}

	protected RowSet scanRange(CursorState state, TagCondition tag, int count)
			throws SQLException {
		RowSet result = super.scanRange(state, tag, count);
		return mergePending(result, (RecordCursor)state, tag, count, collateName);
	}

	/**
	 * Drops hits whose tail change is deleted or no longer matches, and puts newly matching tail
	 * records in front. Matching head records are appended at the end. When nothing changes and no
	 * head records exist, the original rows come back.
	 */
	protected RowSet mergePending(RowSet originalIndexRows,
			RecordCursor state, TagCondition theTag, int format,
			String collateId) throws SQLException {
		if ((tailRecords.size() != 0 && originalIndexRows.size() != 0)
				|| headRecords.size() != 0) {
			// loadRecord fills only slot 0, so the cursor exposes one row for the match checks.
			state.current = 0;
			state.count = 1;

			PositionList indexRows = new PositionList(16);
			IntList dropRows = new IntList();
			PositionList newRows = new PositionList(16);
			if (tailRecords.size() > 0) {
				ByteArrayIndex newIndex;
				// A ListRowSet already has a position index, so only other row sets are copied to
				// build one.
				if(originalIndexRows instanceof ListRowSet){
					newIndex = ((ListRowSet)originalIndexRows).positionIndex();
				}else{
					originalIndexRows.copyTo(indexRows);
					newIndex = indexRows.toIndex() ;
				}
	
				for (int i = 0; i < tailRecords.size(); i++) {
					CacheRecord record = (CacheRecord) tailRecords.get(i);
					int oldRow = newIndex.indexOf(record.position);
					if (RecordFlags.isDeleted(record.data)) {
						if(oldRow >= 0){
							dropRows.add(oldRow);
						}
						continue;	// filter deleted state.
					}
					loadRecord(state, record);
					if (Expressions.matches(theTag, format, collateId)) {
						if (oldRow < 0) {
							newRows.add(record.position);
						}
					}else{
						if (oldRow >= 0) {
							dropRows.add(oldRow);
						}
					}
				}
				if(dropRows.size() == 0 && newRows.size() == 0 && headRecords.size() == 0 ){
					return originalIndexRows;
				}
				// indexRows is still empty here when the ListRowSet path skipped the copy.
				if(indexRows.size() == 0 ){
					originalIndexRows.copyTo(indexRows);
				}
				if(dropRows.size() > 0 ){
					// Removing from the highest index down keeps the rest valid: with drops at 2
					// and 5, removing 5 first leaves row 2 in place.
					dropRows.sort();
					for(int i=dropRows.size()-1; i >= 0; i--){
						indexRows.removeAt(dropRows.get(i));
					}
				}
				if (newRows.size() > 0) {
					indexRows.insertAll(0, newRows);
				}
			} else {
				originalIndexRows.copyTo(indexRows);
			}

			// add the pending new rows that match.

			if (headRecords.size() > 0) {
				for (int i = 0; i < headRecords.size(); i++) {
					CacheRecord record = (CacheRecord) headRecords.get(i);
					if (RecordFlags.isDeleted(record.data))
						continue; // filter deleted state.
					loadRecord(state, record);
					if (Expressions.matches(theTag, format, collateId)) {
						indexRows.add(record.position);
					}
				}
			}

			return new ListRowSet(originalIndexRows.name,indexRows,originalIndexRows.direction);
		} else {
			return originalIndexRows;
		}
	}

	/**
	 * Returns the position for the end number, then lowers that number by one.
	 */
	public byte[] prevRecord() throws SQLException {
		return fetchRecord(cursor--);
	}

	private int locateRecord(byte[] needle) throws SQLException {
		return recordMap().recordNumberOf(needle);
	}

	private byte[] fetchRecord(int recNo) throws SQLException {
		return recordMap().positionOf(recNo);
	}

	protected int getIndexValue(IndexCursor state) throws SQLException {
		return ((ArrayIndexCursor) state).recordNumbers[state.index];
	}

	protected void moveToFirst(RecordCursor state) throws SQLException {
		state.positions[0] = startMarker();
		state.current = 0;
		state.count = 0;
	}

	protected void moveToLast(RecordCursor state) throws SQLException {
		state.positions[0] = fetchRecord(cursor);
		state.current = 0;
		state.count = 0;
	}

	/**
	 * A target inside the buffered rows only moves current. Otherwise the walk starts from the
	 * last buffered row when moving forward, or from the first one when moving back. The buffer is
	 * then refilled from the position reached.
	 */
	protected boolean moveRelative(RecordCursor state, int offset)
			throws SQLException {
		int target = offset + state.current;
		byte[] needle;
		if (target >= 0 && target < state.count) {
			state.current = target;
			needle = state.positions[state.current];
			return true;
		} else if (target > 0) {
			if (state.count > 0) {
				// With 4 buffered rows, current 1 and offset 5, target 6 becomes 3 steps past the
				// last buffered row.
				target -= state.count - 1;
				needle = state.positions[state.count - 1];
			} else {
				needle = state.positions[0];
			}
			int recNo = locateRecord(needle);
			if (recNo == cursor) {
				moveToLast(state);
				return false;
			} else if (recNo >= 0) {
				while (target > 0) {
					needle = skip(needle, 1);
					if (needle == endMarker()) {
						break;
					}
					target--;
				}
				// Steps left when the stored rows run out land in the head list. For example, 2
				// remaining steps pick head record 1, and more steps than there are head records
				// end the move.
				if (needle == endMarker()) {
					if (target > headRecords.size()) {
						moveToLast(state);
						return false;
					} else {
						needle = ((CacheRecord) headRecords.get(target - 1)).position;
					}
				}
			} else {
				int head = headRecords.indexOf(recNo);
				if (head >= 0) {
					if (target + head >= headRecords.size()) {
						moveToLast(state);
						return false;
					} else {
						needle = ((CacheRecord) headRecords.get(target
								+ head)).position;
					}
				} else {
					boolean needNext = true;
					if (tableOptions.mode == 1) {
						byte[] pivot = fetchRecord(locateRecord(needle)
								- target);
						needle = (byte[]) recordCache.get(pivot);

						if (needle != null) {
							needNext = false;
						}
					}

					if (needNext) {
						moveToLast(state);
						return false;
					}

				}
			}
		} else { // target <= 0
			needle = state.positions[0];
			int recNo = locateRecord(needle);
			if (recNo < 0) {
				int head = headRecords.indexOf(recNo);
				if (head >= 0) {
					// A negative index leaves the head list and continues from the last stored
					// row, which uses up one step.
					target += head;
					if (target >= 0) {
						needle = ((CacheRecord) headRecords.get(target)).position;
					} else {
						needle = skip(endMarker(), -1);

						if (needle == startMarker()) {
							moveToFirst(state);
							return false;
						}
						target += 1;
					}
				} else {
					boolean needNext = true;
					if (tableOptions.mode == 1) {
						byte[] pivot = fetchRecord(locateRecord(needle)
								+ target);
						needle = (byte[]) recordCache.get(pivot);

						if (needle != null) {
							needNext = false;
						}
					}

					if (needNext) {
						needle = skip(endMarker(), -1);
					}
					if (needle == startMarker()) {
						moveToFirst(state);
						return false;
					}
					target++;
				}
			}

			if (locateRecord(needle) > 0) {
				needle = skip(needle, target);
				if (needle == startMarker()) {
					moveToFirst(state);
					return false;
				}
			}
		}
		return seekRecord(needle, state, state.capacity);
	}

	/**
	 * Overlays each buffered row that has a pending tail change with that change's data.
	 */
	protected void fillRecords(RecordCursor state) throws SQLException {
		if (tailRecords.size() > 0) {
			byte[] needle;
			for (int i = 0; i < state.count; i++) {
				needle = state.positions[i];
				CacheRecord record = (CacheRecord)tailRecords.find(locateRecord(needle));
				if(record != null){
					state.setRow(i, record.data);
				}
			}
		}
	}

	/**
	 * A stored position is read by the base class, overlaid with tail changes, and its free slots
	 * are filled with head records from the first one. A head position loads up to count head
	 * records starting there.
	 */
	protected boolean seekRecord(byte[] needle, RecordCursor state, int count) throws SQLException {
		int recNo = locateRecord(needle);
		if (needle == startMarker()) { // no need to fill records
			moveToFirst(state);
			return false;
		} else if (recNo <= cursor) {
			moveToLast(state);
			return false;
		} else if (recNo >= 0) {
			super.seekRecord(needle, state, count);
			if(state.count > 0){
				fillRecords(state);
			}
			// Example: count 10 with 7 stored rows leaves 3 slots, and with 2 head records the
			// cursor ends with 9 rows.
			if (count > state.count) {
				int extra = count - state.count;
				if (extra > headRecords.size()) {
					extra = headRecords.size();
				}
				for (int j = 0; j < extra; j++) {
					CacheRecord record = (CacheRecord) headRecords.get(j);
					state.positions[state.count] = ByteUtils.copyOf(record.position);
					state.setRow(state.count, record.data);
					state.count++;
				}
			}
		} else {
			int head = headRecords.indexOf(recNo);
			if (head >= 0 ) {
				state.current = 0;
				state.count = 0;
				state.clearRows(0, count);
				if (count > headRecords.size() - head) {
					count = headRecords.size() - head;
				}
				for (int i = 0; i < count; i++) {
					CacheRecord record = (CacheRecord) headRecords
							.get(head + i);
					state.positions[state.count] = record.position;
					state.setRow(state.count, record.data);
					state.count++;
				}
			} else if (tableOptions.mode == 1) {
				byte[] newNeedle = (byte[]) recordCache.get(needle);
				if (newNeedle != null)
					return seekRecord(newNeedle, state, count);
				else {
					moveToLast(state);
					return false;
				}
			} else {
				moveToLast(state);
				return false;
			}
		}

		return state.count > 0;
	}
}
