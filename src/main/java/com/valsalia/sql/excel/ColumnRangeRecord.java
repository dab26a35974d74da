/*
 * Holds one record body in one of two layouts, chosen by the workbook's BIFF8 flag. For BIFF8 the
 * body is a 2-byte count followed by entries of three 2-byte values. Otherwise it is a leading
 * byte, an optional marker byte 3 and encoded text. The constructor parses the body, expandRanges
 * and collapseRanges shift the second and third value of each entry around a position, and
 * serialize writes the matching layout back.
 */
package com.valsalia.sql.excel;

import com.valsalia.global.ByteArrayBuffer;
import com.valsalia.global.StringCodec;

class ColumnRangeRecord extends ContinuableRecord {
	private boolean isFrozen;
	private String text;
	private int[][] ranges;

	protected void expandRanges(int pos) {
		for (int i = 0; i < ranges.length; i++) {
			if (ranges[i][1] >= pos)
				ranges[i][1]++;
			if (ranges[i][2] >= pos)
				ranges[i][2]++;
		}
	}

	/**
	 * Values equal to pos become 0 and values above it drop by one, so for pos 4 the values 3, 4
	 * and 6 become 3, 0 and 5.
	 */
	protected void collapseRanges(int pos) {
		for (int i = 0; i < ranges.length; i++) {
			if (ranges[i][1] == pos)
				ranges[i][1] = 0;
			if (ranges[i][2] == pos)
				ranges[i][2] = 0;
			if (ranges[i][1] > pos)
				ranges[i][1]--;
			if (ranges[i][2] > pos)
				ranges[i][2]--;
		}
	}

	protected ColumnRangeRecord(int id, ByteArrayBuffer buffer, BiffWorkbook wb) {
		super(id);
		int i, j;
		if (wb.isBiff8()) {
			j = buffer.getInt(0, 2);
			// Entries are read only when the body is long enough for all of them; otherwise ranges
			// stays null and getRangeCount reports 0.
			if (buffer.size() >= j * 6 + 2) {
				ranges = new int[j][3];
				for (i = 0, j = 2; i < ranges.length; i++) {
					ranges[i][0] = buffer.getInt(j, 2);
					j += 2;
					ranges[i][1] = buffer.getInt(j, 2);
					j += 2;
					ranges[i][2] = buffer.getInt(j, 2);
					j += 2;
				}
			}
		} else {
			byte encoding = buffer.getByte(0);
			isFrozen = buffer.getByte(1) == 3;
			j = 1;
			if (isFrozen)
				j++;
			text = StringCodec.decode(buffer.getBuffer(), j, encoding, wb.getCharsetName());
		}
	}

	protected int getRangeCount() {
		return ranges != null ? ranges.length : 0;
	}

	protected int getRangeFirst(int index) {
		return ranges[index][0];
	}

	protected int getRangeStart(int index) {
		return ranges[index][1];
	}

	protected int getRangeEnd(int index) {
		return ranges[index][2];
	}

	protected byte[] serialize(BiffWorkbook wb) {
		ByteArrayBuffer buffer = new ByteArrayBuffer(100);
		int count;
		if (wb.isBiff8()) {
			count = getRangeCount();
			buffer.writeShort(count);
			for (int i = 0; i < count; i++) {
				buffer.writeShort(ranges[i][0]);
				buffer.writeShort(ranges[i][1]);
				buffer.writeShort(ranges[i][2]);
			}
		} else {
			// The first byte is filled in with the text length afterwards
			buffer.setSize(1);
			if (isFrozen)
				buffer.writeByte(3);
			buffer.write(StringCodec.encode(text, wb.getCharsetName()));
			buffer.setByte(0, (byte) (buffer.size() - (isFrozen ? 2 : 1)));
		}
		return buffer.toByteArray();
	}
}
