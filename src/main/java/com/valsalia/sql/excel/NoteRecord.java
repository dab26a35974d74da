package com.valsalia.sql.excel;

import com.valsalia.global.ByteArrayBuffer;
import com.valsalia.global.ByteUtils;
import com.valsalia.global.StringCodec;
import com.valsalia.global.SQLState;

import java.sql.SQLException;

/**
 * Note record, for a cell's text annotation.
 */
class NoteRecord extends WritableRecord {
    protected int row, column;

    private static final int MAX_CHUNK_LENGTH = 2048;

    /**
     * The note text, or for an unfinished long BIFF5 note the total length and
     * the remaining bytes.
     */
    protected Object text;

    protected static final int NO_OBJECT_ID = 0xFFFF;

    protected int shapeId;

    protected NoteRecord(int recordType, ByteArrayBuffer r, BiffWorkbook workbook) throws SQLException {
        super(recordType);
        row = r.getInt(0, 2);
        column = r.getInt(2, 2);
        // BIFF8 keeps the shape id at offset 6 and a character count at 8, with the header-byte
        // string from 10. Counts over 1024 fail with 40960.
        if (workbook.isBiff8()) {
            shapeId = r.getInt(6, 2);
            int length = r.getInt(8, 2);
            if (length > 1024) throw SQLState.SQLException("It doesn't support too long note for Note record.", 40960);
            text = CellValues.decodeString(r.getBuffer(), 10, length);
        } else {
            int length = r.getInt(4, 2);
            // Row 0xFFFF marks a continuation record. Such records, and BIFF5 notes over 2048
            // bytes, keep the stated length and the raw remaining bytes instead of a String.
            if (length > MAX_CHUNK_LENGTH || row == NO_OBJECT_ID) {// text continues in following records
                int from = 6;
                text = new Object[]{new Integer(length), ByteUtils.subArray(r.getBuffer(), from, r.size() - from)};
            } else {
                text = StringCodec.decode(r.getBuffer(), 6, length, workbook.getCharsetName());
            }
        }
    }

    protected NoteRecord(int row, int column, String value, BiffWorkbook workbook) {
        super(28);
        this.row = row;
        this.column = column;
        shapeId = workbook.nextObjectId();
        if (workbook.isBiff8()) {
            // In BIFF8 the text is getWriteAccess().applicationName and value is ignored.
            this.text = workbook.getWriteAccess().applicationName;
        } else {
            this.text = value;
        }
    }

    /**
     * text must be a String here.
     */
    protected final void writeRecord(ByteArrayBuffer o, BiffWorkbook workbook) {
        int segmentPos = o.size();

        o.writeShort(28); // a note record
        o.writeShort(0); // size, fixed up below
        o.writeShort(row);
        o.writeShort(column);
        if (workbook.isBiff8()) {
            o.writeShort(0x00);
            o.writeShort(shapeId);
            String asString = (String) text;
            o.writeShort(asString.length());
            CellValues.writeString(o, asString);
            o.writeByte(100);
        } else {// BIFF5
            byte[] asBytes = StringCodec.encode((String) text, workbook.getCharsetName());
            // BIFF5 text goes out in 2048-byte chunks, each in its own record. Later records carry
            // row 0xFFFF and their own chunk length, while the first carries the total. For
            // example, 5000 bytes give chunks of 2048, 2048 and 904, with the first record stating
            // 5000. Empty text writes a zero length.
            for (int i = 0; i == 0 || i < asBytes.length; i += MAX_CHUNK_LENGTH) {// write chunks
                if (i > 0) {// fix up the size of the previous record
                    // A size counts the bytes after the 4-byte type and size header.
                    o.setShort(segmentPos + 2, o.size() - segmentPos - 4);
                    segmentPos = o.size();
                    o.writeShort(28);
                    o.writeShort(0);
                    o.writeShort(NO_OBJECT_ID);
                    o.writeShort(column);
                }
                int subLen = MAX_CHUNK_LENGTH;
                if (i + subLen > asBytes.length) subLen = asBytes.length - i;// last chunk

                if (i > 0) o.writeShort(subLen); // chunk length
                else o.writeShort(asBytes.length); // total length

                o.write(asBytes, i, subLen);
            }
        }
        // Patches the size of the last or only record.
        if (o.size() > segmentPos) o.setShort(segmentPos + 2, o.size() - segmentPos - 4);
    }
}
