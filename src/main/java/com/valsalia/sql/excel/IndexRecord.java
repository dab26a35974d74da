package com.valsalia.sql.excel;

import com.valsalia.global.ByteArrayBuffer;
import com.valsalia.global.IntBytes;
import com.valsalia.global.ObjectList;

class IndexRecord extends ContinuableRecord {
	private int row, firstColumn, lastColumn;
	private int[] xfIndexes;

	protected int getRow() {
		return row;
	}

	/**
	 * The record is laid out as row, first column, 2-byte XF indexes from byte 4, and last column
	 * in the final two bytes.
	 */
	protected IndexRecord(int id, ByteArrayBuffer buffer) {
		super(id);
		int i;
		row = buffer.getInt(0, 2);
		firstColumn = buffer.getInt(2, 2);
		lastColumn = buffer.getInt(buffer.size() - 2, 2);
		int available = buffer.size() >= 6 ? (buffer.size() - 6) / 2 : 0;
		i = lastColumn - firstColumn + 1;
		// When the column span is not positive or exceeds the length, the count comes from the
		// length. Length 16 gives 5 XF indexes, and firstColumn 10 then gives lastColumn 14.
		if (i <= 0 || i > available) {
			// Derive the count from the record length instead
			i = available;
			lastColumn = firstColumn + i - 1;
		}
		xfIndexes = new int[i];
		i = 4;
		for (int j = 0; j < xfIndexes.length; j++) {
			xfIndexes[j] = buffer.getInt(i, 2);
			i += 2;
		}
	}

	/**
	 * Each element is [IndexSpan, cell]. The first span supplies row and firstColumn, and
	 * xfIndexes holds the format indexes of the cells.
	 */
	protected IndexRecord(ObjectList r, SheetWriter sheet) {
		super(190);
		IndexSpan range = (IndexSpan) ((Object[]) r.get(0))[0];
		row = range.getFirstIndex();
		firstColumn = range.getLastIndex();
		lastColumn = firstColumn + r.size() - 1;
		xfIndexes = new int[r.size()];
		for (int i = 0; i < r.size(); i++) {
			Object[] b = (Object[]) r.get(i);
			xfIndexes[i] = sheet.getFormatIndex(((CellContent) b[1]));
		}
	}

	protected byte[] serialize(BiffWorkbook workbook) {
		byte[] b = new byte[xfIndexes.length * 2 + 6];
		IntBytes.putInt(row, b, 0, 2);
		IntBytes.putInt(firstColumn, b, 2, 2);
		int j = 4;
		for (int i = 0; i < xfIndexes.length; i++) {
			IntBytes.putInt(xfIndexes[i], b, j, 2);
			j += 2;
		}
		// The last column is derived from the index count, so it always matches.
		IntBytes.putInt(firstColumn + xfIndexes.length - 1, b, j, 2);
		return b;
	}

	protected int getCount() {
		return xfIndexes.length;
	}

	protected int getFirstColumn() {
		return firstColumn;
	}

	protected int getXfIndex(int index) {
		return xfIndexes[index];
	}
}
