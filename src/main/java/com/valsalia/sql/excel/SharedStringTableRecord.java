/*
 * Reads and writes the shared string table of a BIFF8 workbook as a StringTable. Reading walks the
 * record body and then its CONTINUE bodies through Reader, which treats them as one little-endian
 * stream. Writing appends an SST record and opens a CONTINUE record whenever the next bytes would
 * pass workbook.segmentLimit. It ends with the EXTSST index, built from each string's absolute
 * offset and its offset within its record.
 */
package com.valsalia.sql.excel;

import com.valsalia.collection.ChunkList;
import com.valsalia.global.ByteArrayBuffer;
import com.valsalia.global.SQLState;

import java.sql.SQLException;

/**
 * The shared string table (SST, 252) of a BIFF8 workbook. The table may go on in CONTINUE
 * records; a string cut by a record boundary goes on with a new option byte.
 */
class SharedStringTableRecord extends BaseRecord {
	protected StringTable strings = new StringTable();

	protected SharedStringTableRecord() {
		super(252);
	}

	/**
	 * Reads the table from the body of the record and the bodies of its CONTINUE records.
	 */
	protected SharedStringTableRecord(int recordType, byte[] data, ChunkList chunks) throws SQLException {
		super(recordType);
		Reader in = new Reader(data, chunks);
		strings.totalCount = in.readInt(4);
		int unique = in.readInt(4);
		for (int i = 0; i < unique; i++) {
			int charCount = in.readInt(2);
			int options = in.readInt(1);
			// Bit 3 of the options adds a 2-byte run count and bit 2 adds a 4-byte size of extra
			// data; both are skipped after the text, with 4 bytes per run.
			int runs = (options & 0x08) != 0 ? in.readInt(2) : 0;
			int extraSize = (options & 0x04) != 0 ? in.readInt(4) : 0;
			StringBuilder sb = new StringBuilder(charCount);
			while (sb.length() < charCount) {
				if (in.atSegmentEnd()) {
					// the characters go on in the next record, after a new option byte
					in.next();
					options = in.readInt(1);
				}
				// Bit 0 chooses 2-byte or 1-byte characters, and the new option byte after a
				// record boundary can switch the width in mid-string.
				sb.append((char) in.readInt((options & 0x01) != 0 ? 2 : 1));
			}
			in.skip(runs * 4 + extraSize);
			// append keeps file indexes even for repeated strings.
			strings.append(sb.toString());
		}
	}

	/**
	 * Writes the table as an SST record with CONTINUE records as needed, then the EXTSST record
	 * that indexes it.
	 */
	protected void writeTable(ByteArrayBuffer out, BiffWorkbook workbook) {
		IndexTableRecord index = new IndexTableRecord();
		int limit = workbook.segmentLimit;
		int recordStart = out.size();
		out.writeShort(252);
		// The 0 is a placeholder length, set by startContinue or by the final setShort once the
		// body size is known.
		out.writeShort(0);
		out.writeInt(strings.totalCount);
		out.writeInt(strings.size());
		for (int i = 0; i < strings.size(); i++) {
			String s = strings.getString(i);
			boolean wide = false;
			// A single character above 0xFF makes the whole string use 2 bytes per character.
			for (int j = 0; j < s.length() && !wide; j++) {
				wide = s.charAt(j) > 0xFF;
			}
			int width = wide ? 2 : 1;
			// the header and at least one character stay in one record
			if (out.size() - recordStart - 4 + 3 + width > limit) {
				recordStart = startContinue(out, recordStart);
			}
			index.addEntry(i, out.size(), out.size() - recordStart);
			out.writeShort(s.length());
			out.writeByte(wide ? 1 : 0);
			for (int j = 0; j < s.length(); j++) {
				// Before each character, a full record is closed, and the new one repeats the
				// option byte.
				if (out.size() - recordStart - 4 + width > limit) {
					recordStart = startContinue(out, recordStart);
					out.writeByte(wide ? 1 : 0);
				}
				if (wide) {
					out.writeShort(s.charAt(j));
				} else {
					out.writeByte(s.charAt(j));
				}
			}
		}
		// Closes the last record with its final body length.
		out.setShort(recordStart + 2, out.size() - recordStart - 4);
		index.writeRecord(out, workbook);
	}

	/** Ends the record that starts at recordStart and starts a CONTINUE record. */
	private static int startContinue(ByteArrayBuffer out, int recordStart) {
		// The body length is the bytes after the 4-byte header.
		out.setShort(recordStart + 2, out.size() - recordStart - 4);
		recordStart = out.size();
		out.writeShort(60);
		out.writeShort(0);
		return recordStart;
	}

	/** Reads across the record body and the bodies of its CONTINUE records. */
	private static class Reader {
		private final ChunkList chunks;
		private byte[] segment;
		private int segmentIndex = -1;
		private int position;

		Reader(byte[] first, ChunkList chunks) {
			this.chunks = chunks;
			this.segment = first;
		}

		boolean atSegmentEnd() {
			return position >= segment.length;
		}

		void next() throws SQLException {
			segmentIndex++;
			if (chunks == null || segmentIndex >= chunks.size()) {
				// Running out of CONTINUE bodies in the middle of a read throws SQLException.
				throw SQLState.SQLException("Failed to read enough data for string value in SST record.", 139264);
			}
			segment = chunks.get(segmentIndex);
			position = 0;
		}

		int readInt(int len) throws SQLException {
			int value = 0;
			for (int i = 0; i < len; i++) {
				if (atSegmentEnd()) {
					next();
				}
				// Bytes are combined little-endian, and one value may span two bodies.
				value |= (segment[position++] & 0xFF) << (8 * i);
			}
			return value;
		}

		void skip(int len) throws SQLException {
			while (len > 0) {
				if (atSegmentEnd()) {
					next();
				}
				// skip crosses bodies too, moving at most to the end of each.
				int n = Math.min(len, segment.length - position);
				position += n;
				len -= n;
			}
		}
	}
}
