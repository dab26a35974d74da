/*
 * Holds a text cell. Reading takes the string after the shared fields and decodes it according to
 * the workbook's version. Writing encodes it back the same way, and new cells are built from a
 * span, a style index and the text. The value type is always VARCHAR, whatever the text holds.
 */
package com.valsalia.sql.excel;

import java.sql.Types;

/**
 * Record holding a string cell value.
 *
 */
class StringCell extends RowRangeRecord {
    public Object getValue() {
        return text;
    }

    private String text;

    public int getValueType() {
        return Types.VARCHAR;
    }

    protected StringCell(int biffRecordId, com.valsalia.global.ByteArrayBuffer g, BiffWorkbook workbook) {
        // The superclass reads the shared fields, and the length is read at offset 6, right after
        // them.
        super(biffRecordId, g);

        // Length of the string.
        int fieldLength = g.getInt(6, 2);
        // The string data starts at offset 8.
        if (workbook.isBiff8()) {
            // In BIFF8 the length counts characters, matching serialize, which writes
            // text.length().
            text =
                    CellValues.decodeString(g.getBuffer(),
                                              8,
                                              fieldLength);
        } else {
            // Older versions store the string in the charset of the workbook.
            text =
                    com.valsalia.global.StringCodec.decode(g.getBuffer(),
                                             8,
                                             fieldLength,
                                             workbook.getCharsetName());
        }
    }

    protected StringCell(IndexSpan s,
                            int styleIndex,
                            String value) {
        // 0x204 is the record id given to newly created string cells.
        super(0x204,
              s.getFirstIndex(),
              s.getLastIndex(),
              styleIndex);
        text = value;
    }

    protected byte[] serialize(BiffWorkbook workbook) {
        com.valsalia.global.ByteArrayBuffer g = new com.valsalia.global.ByteArrayBuffer(60);
        // writeFields fills the first 6 bytes, which the setShort(6, ...) below relies on for the
        // length position.
        writeFields(g);
        if (workbook.isBiff8()) {
            // BIFF8 writes the character count, not the byte count, ahead of the string.
            g.writeShort(text.length());
            // The string written after the count is read back by CellValues.decodeString with that
            // same count.
            CellValues.writeString(g, text);
        } else {
            // Sizes the buffer to 8 so the encoded bytes start right after the length field at 6.
            // Five characters that encode to 7 bytes store 7.
            g.setSize(8);
            // Older versions store the string in the charset of the workbook.
            g.write(com.valsalia.global.StringCodec.encode(text, workbook.getCharsetName()));
            // Update the string length at offset 6.
            g.setShort(6, g.size() - 8);
        }
        return g.toByteArray();
    }
}
