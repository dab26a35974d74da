package com.valsalia.sql.excel;

import com.valsalia.global.ByteArrayBuffer;
import com.valsalia.global.IntBytes;
import com.valsalia.global.ObjectList;

class IndexRecord extends ContinuableRecord {
	private int recordVersion, firstRow, lastRow;
	private int[] offsets;

	protected int getRow() {
		return recordVersion;
	}

	/**
	 * The record is laid out as version, first row, 2-byte offsets from byte 4, and last row in
	 * the final two bytes.
	 */
	protected IndexRecord(int id, ByteArrayBuffer buffer) {
		super(id);
		int i;
		recordVersion = buffer.getInt(0, 2);
		firstRow = buffer.getInt(2, 2);
		lastRow = buffer.getInt(buffer.size() - 2, 2);
		int available = buffer.size() >= 6 ? (buffer.size() - 6) / 2 : 0;
		i = lastRow - firstRow + 1;
		// When the row span is not positive or exceeds the length, the count comes from the
		// length. Length 16 gives 5 offsets, and firstRow 10 then gives lastRow 14.
		if (i <= 0 || i > available) {
			// Derive the count from the record length instead
			i = available;
			lastRow = firstRow + i - 1;
		}
		offsets = new int[i];
		i = 4;
		for (int j = 0; j < offsets.length; j++) {
			offsets[j] = buffer.getInt(i, 2);
			i += 2;
		}
	}

	/**
	 * Each element is [IndexSpan, cell]. The first span supplies recordVersion and firstRow, and
	 * the offsets are format indexes of the cells.
	 */
	protected IndexRecord(ObjectList r, SheetWriter sheet) {
		super(190);
		IndexSpan range = (IndexSpan) ((Object[]) r.get(0))[0];
		recordVersion = range.getFirstIndex();
		firstRow = range.getLastIndex();
		lastRow = firstRow + r.size() - 1;
		offsets = new int[r.size()];
		for (int i = 0; i < r.size(); i++) {
			Object[] b = (Object[]) r.get(i);
			offsets[i] = sheet.getFormatIndex(((CellContent) b[1]));
		}
	}

	protected byte[] serialize(BiffWorkbook workbook) {
		byte[] b = new byte[offsets.length * 2 + 6];
		IntBytes.putInt(recordVersion, b, 0, 2);
		IntBytes.putInt(firstRow, b, 2, 2);
		int j = 4;
		for (int i = 0; i < offsets.length; i++) {
			IntBytes.putInt(offsets[i], b, j, 2);
			j += 2;
		}
		// The last row is derived from the offset count, so it always matches.
		IntBytes.putInt(firstRow + offsets.length - 1, b, j, 2);
		return b;
	}

	protected int getCount() {
		return offsets.length;
	}

	protected int getFirstColumn() {
		return firstRow;
	}

	protected int getXfIndex(int index) {
		return offsets[index];
	}
}
