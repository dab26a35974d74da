/*
 * Keeps a list of cell ranges, built either from a slice of an existing list or by parsing a byte
 * buffer, and writes them back to bytes. Parsing and serializing share one layout: a 2-byte count,
 * then for each range the first row, last row, first column and last column, 2 bytes each.
 */
package com.valsalia.sql.excel;

class MergedCells extends ContinuableRecord {
	protected com.valsalia.global.ObjectArrayList entries;

	protected MergedCells(com.valsalia.global.ObjectArrayList source, int from, int count) {
		// The slice constructor fixes the record type, while the buffer constructor uses whatever
		// type it is given.
		super(0xe5);
		entries = new com.valsalia.global.ObjectArrayList(count);
		entries.addRange(source, from, count);
	}

	protected MergedCells(int recordType, com.valsalia.global.ByteArrayBuffer v) {
		super(recordType);
		// The count sits at offset 0 and ranges start at offset 2, so the second range begins at 2
		// + 8 = 10.
		int cnt = v.getInt(0, 2);
		entries = new com.valsalia.global.ObjectArrayList(cnt);
		int c = 2;
		for (int n = 0; n < cnt; n++) {
			int r1 = v.getInt(c, 2);
			c += 2;
			int r2 = v.getInt(c, 2);
			c += 2;
			int col1 = v.getInt(c, 2);
			c += 2;
			int col2 = v.getInt(c, 2);
			c += 2;
			// CellRange takes rows and columns interleaved, unlike the stored order.
			entries.add(new CellRange(r1, col1, r2, col2));
		}
	}

	protected byte[] serialize(BiffWorkbook wb) {
		// The buffer holds a 2-byte count plus 8 bytes per range, as the stream constructor reads.
		// Three ranges give 2 + 3*8 = 26 bytes.
		byte[] b = new byte[2 + entries.size() * 8];
		int c = 0;
		com.valsalia.global.IntBytes.putInt(entries.size(), b, c, 2);
		c += 2;
		for (int n = 0; n < entries.size(); n++) {
			CellRange r = (CellRange) entries.get(n);
			com.valsalia.global.IntBytes.putInt(r.firstRow, b, c, 2);
			c += 2;
			com.valsalia.global.IntBytes.putInt(r.lastRow, b, c, 2);
			c += 2;
			com.valsalia.global.IntBytes.putInt(r.firstColumn, b, c, 2);
			c += 2;
			com.valsalia.global.IntBytes.putInt(r.lastColumn, b, c, 2);
			c += 2;
		}
		return b;
	}
}
