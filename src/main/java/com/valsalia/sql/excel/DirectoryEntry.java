package com.valsalia.sql.excel;

import com.valsalia.concurrent.ByteRangeMap;
import com.valsalia.global.ByteArrayBuffer;
import com.valsalia.global.ByteUtils;
import com.valsalia.global.SQLState;

import java.sql.SQLException;

/**
 * A directory entry of a compound document.
 */
class DirectoryEntry {
    // entry types
    static final byte TYPE_STORAGE = 1;
    static final byte TYPE_STREAM = 2;
    static final byte TYPE_ROOT = 5;
    // entry colors
    static final byte COLOR_RED = 0;
    static final byte COLOR_BLACK = 1;

    static final String ROOT_ENTRY_NAME = "Root Entry";
    static final String WORKBOOK_NAME = "Workbook";
    static final String BOOK_NAME = "Book";
    static final String SUMMARY_INFO_NAME = "\u0005SummaryInformation";
    static final String DOC_SUMMARY_INFO_NAME = "\u0005DocumentSummaryInformation";

    static final String[] ENTRY_NAMES = {
        ROOT_ENTRY_NAME, WORKBOOK_NAME,
        SUMMARY_INFO_NAME, DOC_SUMMARY_INFO_NAME
    };

    /** Index of the root entry. */
    static final int ROOT_ENTRY_INDEX = 0;
    /** Index of the workbook entry. */
    static final int WORKBOOK_INDEX = 1;
    /** Index of the summary info entry. */
    static final int SUMMARY_INFO_INDEX = 2;
    /** Index of the document summary info entry. */
    static final int DOC_SUMMARY_INFO_INDEX = 3;

    static final String COMP_OBJ_NAME = "\u0001CompObj";

    String name;
    byte entryType, color;
    int leftSibling, rightSibling, child;
    byte[] clsid = new byte[16];
    int stateBits;
    long createTime, modifyTime;
    int startSector;
    int streamSize;
    ByteRangeMap stream;

    // parse the entry from binary
    protected DirectoryEntry(ByteArrayBuffer record, int offset) throws SQLException {
        int nameLen = record.getInt(offset + 64, 2);
        if (nameLen > 64) throw SQLState.SQLException("An invalid directory entry name", 139264);
        else if (nameLen > 2) nameLen -= 2;
        // the name length includes the terminating character
        name = CellValues.readUnicodeChars(record.getBuffer(), offset, nameLen, true);
        entryType = record.getByte(offset + 66);
        color = record.getByte(offset + 67);
        leftSibling = record.getInt(offset + 68, 4);
        rightSibling = record.getInt(offset + 72, 4);
        child = record.getInt(offset + 76, 4);
        ByteUtils.copy(record.getBuffer(), offset + 80, clsid, 0, 16);
        stateBits = record.getInt(offset + 96, 4);
        createTime = record.getLong(offset + 100, 8);
        modifyTime = record.getLong(offset + 108, 8);
        startSector = record.getInt(offset + 116, 4);
        streamSize = record.getInt(offset + 120, 4);
    }

    protected DirectoryEntry(
            int startSector, String name, byte startCode, byte mode) {
        this.startSector = startSector;
        this.name = name;
        this.entryType = startCode;
        this.color = mode;
        child = -1;
        rightSibling = -1;
        leftSibling = -1;
    }

    protected DirectoryEntry(DirectoryEntry m) {
        this.name = m.name;
        this.entryType = m.entryType;
        this.color = m.color;
        this.leftSibling = m.leftSibling;
        this.rightSibling = m.rightSibling;
        this.child = m.child;
        ByteUtils.copyInto(m.clsid, clsid, 0);
        this.stateBits = m.stateBits;
        this.createTime = m.createTime;
        this.modifyTime = m.modifyTime;
        this.startSector = m.startSector;
        this.streamSize = m.streamSize;
    }

    // write the entry to binary
    protected byte[] toBytes(BiffWorkbook out) {
        ByteArrayBuffer o = new ByteArrayBuffer(128);
        String writeName = name;
        if (writeName == WORKBOOK_NAME && out.isBiff5()) writeName = BOOK_NAME;
        if (writeName.length() > 31) writeName = writeName.substring(0, 31);
        CellValues.writeUtf16String(o, writeName);
        o.setSize(64); // 64 bytes for name area
        o.writeShort((writeName.length() + 1) * 2); // the terminate character is added
        o.writeByte(entryType);
        o.writeByte(color);
        o.writeInt(leftSibling);
        o.writeInt(rightSibling);
        o.writeInt(child);
        o.write(clsid);
        o.writeInt(stateBits);
        o.writeLong(createTime);
        o.writeLong(modifyTime);
        o.writeInt(startSector);
        o.writeInt(streamSize);

        o.setSize(128);
        return o.toByteArray();
    }
}
