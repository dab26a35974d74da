/*
 * Reads and writes the text of a text object. Reading takes the header from the record data, then
 * collects totalChars characters from the segment list, where each segment opens with a flag byte.
 * Formatting runs are read from the segments that follow the text. Writing emits the fixed header,
 * then the text in type 60 records split at recordLimit with the flag byte repeated, then the runs
 * in further type 60 records.
 */
package com.valsalia.sql.excel;

import com.valsalia.global.ByteArrayBuffer;
import com.valsalia.global.ByteUtils;
import com.valsalia.global.IntBytes;
import com.valsalia.global.SQLState;
import com.valsalia.collection.ChunkList;

import java.sql.SQLException;

/**
 * Text object record: the text of a note or text box and its formatting runs.
 */
class TextObjectRecord extends WritableRecord {
    private int biffVersion;

    protected String text;

    //for formatting runs
    private int[] fontIndexes;
    private int[] fontStyles;

    /**
     * Header layout: bytes 0-1 version, 10-11 character count, 12-13 byte length of the formatting
     * runs. Bytes after 18 replace segment 0 as the first payload.
     */
    protected TextObjectRecord(int record, byte[] data, ChunkList segments) throws SQLException {
        super(record);
        // biffVersion is only kept so it can be written back unchanged.
        this.biffVersion = IntBytes.readInt(data, 0, 2);
        int totalChars = IntBytes.readInt(data, 10, 2);
        int formattingRuns = IntBytes.readInt(data, 12, 2);
        if (data.length > 18) {
            segments.replaceSegment(0, ByteUtils.subArray(data, 18, data.length - 18));
        }
        StringBuffer strBuf = new StringBuffer(totalChars);
        int index = 0;
        // Each segment starts with its own flag byte. Reading stops as soon as totalChars
        // characters are collected.
        for (; index < segments.size(); index++) {
            byte[] segment  = segments.get(index);
            byte variant = segment[0];  // bit 0 set: characters are stored as 16-bit values
            int i = 1;
            // Reading stops at the end of the segment or once totalChars characters are held,
            // whichever comes first.
            while (i < segment.length && strBuf.length() < totalChars) {
                if ((variant & 1) != 0) {
                    try {
                        // A 2-byte character cut off at the end of a segment is reported as an
                        // SQLException.
                        strBuf.append((char) IntBytes.readInt(segment, i, 2));
                    } catch (ArrayIndexOutOfBoundsException ex) {
                        throw SQLState.SQLException(
                            "Failed to read enough data for string value in SST record.",
                            139264);
                    }
                    i+=2;
                } else {
                    strBuf.append((char) (segment[i] & 0xFF));
                    i++;
                }
            }
            // Bytes left after the last character are stored at index+1, which is where run data
            // is read from.
            if (strBuf.length() == totalChars) {
                if (i < segment.length) {
                    segments.replaceSegment(index + 1, ByteUtils.subArray(segment, i, segment.length - i));
                }
                // index moves past the segment that ended the text, so run reading starts at the
                // leftover bytes or at the next segment.
                index++;
                break;
            }
        }
        this.text = strBuf.toString();

        // Each run is 4 bytes (font index, style), so 12 bytes give 3 runs. Empty arrays are still
        // created because writeRecord uses their lengths.
        fontIndexes = new int[formattingRuns / 4];
        fontStyles = new int[formattingRuns / 4];
        if (formattingRuns <= 0) {
            return;
        }
        //check for the trailing ole stream data.
        ByteArrayBuffer trailingData = new ByteArrayBuffer(formattingRuns);
        // The remaining segments are joined, so runs split across segments read as one stream.
        while (index < segments.size()) {
            trailingData.write(segments.get(index));
            index++;
        }
        int p = 0;
        for (int i = 0; i < formattingRuns / 4; i++) {
            // Each run is a pair of 2-byte values, read at 4-byte steps.
            fontIndexes[i] = trailingData.getInt(p, 2);
            p += 2;
            fontStyles[i] = trailingData.getInt(p, 2);
            p += 2;
        }

    }

    protected TextObjectRecord(String str) {
        super(438);
        // A new record has no runs and writes 0x212 as its version.
        this.biffVersion = 0x212;
        this.text=str;
        fontIndexes = new int[0];
        fontStyles = new int[0];
    }

    protected final void writeRecord(ByteArrayBuffer out, BiffWorkbook file) {
        // Fixed 18-byte header: type, length 18, version, 8 zero bytes, character count, run byte
        // count, 4 zero bytes.
        out.writeShort(438);
        out.writeShort(18);
        out.writeShort(biffVersion);
        out.write(new byte[8]);
        out.writeShort(text.length());
        out.writeShort(fontIndexes.length * 4);
        out.write(new byte[4]);

        // start marks the open type 60 record, whose length is patched once its end is known.
        int start = out.size();
        out.writeShort(60);
        // segmentLimit stands in as the length until the record is closed; records split off in
        // the loop below keep it.
        out.writeShort(file.segmentLimit);
        int strStart = out.size();
        CellValues.writeString(out, text);
        // A string longer than recordLimit is split into type 60 continuation records. Each one
        // repeats the flag byte.
        if (out.size() - start > file.recordLimit) {
            int posStrMark = strStart + 2;
            int flag = 0;
            // The byte at strStart + 2 is read as the flag: 0 means 1-byte characters and 1 means
            // 2-byte characters.
            byte posStr = out.getByte(posStrMark);
            if (posStr == 0) {
                flag += 1;
            } else {
                flag += 2;
            }

            int continueLimit;
            // When the header bytes and the flag don't fit, the first record ends at strStart and
            // the text moves whole into the next record.
            if (strStart - start + flag > file.recordLimit) {
                continueLimit = 0;
            } else {
                continueLimit = file.recordLimit - (strStart - start);
                // With 16-bit characters the split point is moved down by one when needed, so no
                // character is divided.
                if (posStr==1 && (continueLimit - flag) % 2 != 0) {
                    continueLimit--;
                }
            }

            // The first record's length counts its body bytes up to the split point.
            out.setShort(start + 2, strStart + continueLimit - start - 4);
            start = strStart + continueLimit;
            if(continueLimit!=0)
                out.writeByteAt(start, posStr);
            out.writeShortAt(start, file.segmentLimit);
            out.writeShortAt(start, 60);
            // The loop runs while the open record still exceeds recordLimit, each pass starting a
            // new record recordLimit bytes further on.
            while (out.size() - start > file.recordLimit) {
                continueLimit = file.recordLimit;
                if (posStr==1 && (continueLimit - flag) % 2 != 0) {
                    continueLimit-=1;
                }
                start += continueLimit;
                out.writeByteAt(start, posStr);
                out.writeShortAt(start, file.segmentLimit);
                out.writeShortAt(start, 60);
            }
        }
        if (out.size() > start) {
            // Closes the last open record with its real length.
            out.setShort(start + 2, out.size() - start - 4);
        }

        // With no runs, an empty continuation record is still written.
        if (fontIndexes.length == 0) {
            out.writeShort(60);
            out.writeShort(0);
        } else {
            int len;
            // Run bytes go out in type 60 records of at most segmentLimit bytes, 4 bytes per run.
            for (int i = 0; i < fontIndexes.length; i += len) {
                len = fontIndexes.length * 4 - i;
                if (len > file.segmentLimit) {
                    len = file.segmentLimit;
                }
                out.writeShort(60);
                out.writeShort(len);
                for (int j = 0; j < len / 4; j++) {
                    out.writeShort(fontIndexes[i + j]);
                    out.writeShort(fontStyles[i + j]);
                }
            }
        }
    }
}
