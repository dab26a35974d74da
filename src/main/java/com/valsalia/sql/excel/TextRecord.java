/*
 * Reads and writes a BIFF record whose payload is one string preceded by its length. The length
 * width and the string encoding depend on the BIFF version and the record type. serialize applies
 * the same width rule as the reading constructor.
 */
package com.valsalia.sql.excel;

import com.valsalia.global.ByteArrayBuffer;
import com.valsalia.global.StringCodec;

/**
 * Record holding a single string, preceded by its length.
 */
class TextRecord extends ContinuableRecord {
    protected String text;

    protected TextRecord(int recordType, ByteArrayBuffer r, BiffWorkbook wb) {
        super(recordType);
        // An empty record leaves text null.
        if (r.size() > 0) {
            // Example: record type 20 reads a one-byte length in a BIFF5 workbook, but a two-byte
            // length in BIFF8.
            int numBegin = 2;
            // Types 20 and 21 have a one-byte length in BIFF5, and all other types use two bytes.
            switch (recordType) {
            case 20:
            case 21:
                if (wb.isBiff5()) numBegin = 1;
                break;
            default:
                ;
            }
            // getInt reads numBegin bytes from offset 0, so the string starts right after the
            // length, at offset numBegin.
            int len = r.getInt(0, numBegin);
            // In BIFF8 the length counts characters of a header-byte string. Otherwise it counts
            // encoded bytes.
            if (wb.isBiff8()) text = CellValues.decodeString(r.getBuffer(), numBegin, len);
            else text = StringCodec.decode(r.getBuffer(), numBegin, len, wb.getCharsetName());
        }
    }

    protected TextRecord(int recordType, String text) {
        super(recordType);
        this.text = text;
    }

    protected byte[] serialize(BiffWorkbook wb) {
        ByteArrayBuffer o = new ByteArrayBuffer(60);
        // A null text gives an empty payload.
        if (text != null) {
            int numBegin = 2;
            switch (recordType) {
            case 20:
            case 21:
                if (wb.isBiff5()) numBegin = 1;
                break;
            }
            if (wb.isBiff8()) {
                // BIFF8 always writes a two-byte character count, whatever the record type, before
                // the string written by CellValues.writeString.
                o.writeShort(text.length());
                CellValues.writeString(o, text);
            } else {
                o.setSize(numBegin); // size place holder
                o.write(StringCodec.encode(text, wb.getCharsetName()));
                // The length slot is filled after encoding, because the byte count depends on the
                // charset. A one-byte slot keeps only the low 8 bits.
                if (numBegin == 1) o.setByte(0, (byte) (o.size() - numBegin)); // update size
                else o.setShort(0, o.size() - numBegin);
            }
        }
        return o.toByteArray();
    }
}
