/*
 * Holds a number format as a format index plus its format code. It is read from a record body or
 * built from an index and a string, and serialize writes it back in the layout of the workbook's
 * BIFF version. Equality and hashing both go by the format, so records can serve as hash keys.
 */
package com.valsalia.sql.excel;

import com.valsalia.global.ByteArrayBuffer;
import com.valsalia.global.StringCodec;

 class FormatRecord extends ContinuableRecord
{
    protected int formatIndex;
    protected CellFormat text;
    
    protected FormatRecord(final int type, final ByteArrayBuffer stream, final BiffWorkbook workbook) {
        super(type);
        int offset = 0;
        // In both layouts the format index is the first two bytes.
        this.formatIndex = stream.getInt(offset, 2);
        offset += 2;
        // BIFF8 layout is a 2-byte index, a 2-byte character count, then text from offset 4.
        // Otherwise a 1-byte length sits at offset 2 and charset-encoded bytes start at offset 3.
        if (workbook.isBiff8()) {
            final int charCount = stream.getInt(offset, 2);
            offset += 2;
            final int charArrStartIndex = 4;
            // charCount counts characters, so a 6-character format reads 6 characters starting at
            // byte 4.
            this.text = new CellFormat(CellValues.decodeString(stream.getBuffer(), charArrStartIndex, charCount));
        }
        else {
            final byte charCount2 = stream.getByte(offset++);
            // The single length byte is handed to the decoder as the number of encoded bytes that
            // start at offset 3.
            this.text = new CellFormat(StringCodec.decode(stream.getBuffer(), 3, charCount2, workbook.getCharsetName()));
        }
    }
    
    protected FormatRecord(final int index, final String value) {
        // Builds a record of type 1054 for writing.
        super(1054);
        this.formatIndex = index;
        this.text = new CellFormat(value);
    }
    
    @Override
    protected byte[] serialize(final BiffWorkbook workbook) {
        // Initial size allows 5 header bytes plus two bytes per character.
        final ByteArrayBuffer out = new ByteArrayBuffer(5 + this.text.formatCode.length() * 2);
        out.setShort(0, this.formatIndex);
        if (workbook.isBiff8()) {
            // setSize(4) reserves the index and the count, so the text is appended from byte 4,
            // where the reading constructor expects it.
            out.setSize(4);
            // In BIFF8 the count at offset 2 is the number of characters, not bytes.
            out.setShort(2, this.text.formatCode.length());
            CellValues.writeString(out, this.text.formatCode);
        }
        else {
            // setSize(3) leaves byte 2 free for the length, which is filled in once the encoded
            // size is known.
            out.setSize(3);
            out.write(StringCodec.encode(this.text.formatCode, workbook.getCharsetName()));
            // In the older format the length is set after encoding, so it counts encoded bytes,
            // not characters.
            out.setByte(2, (byte)(out.size() - 3));
        }
        return out.toByteArray();
    }
    
    @Override
    public int hashCode() {
        return this.text.hashCode();
    }
    
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof FormatRecord)) {
            return false;
        }
        final FormatRecord rec = (FormatRecord)o;
        // Equality also needs matching isDate and isNumeric flags. hashCode uses text alone, which
        // stays consistent because equal records have equal text.
        return this.text.isDate == rec.text.isDate && this.text.isNumeric == rec.text.isNumeric && this.text.equals(rec.text);
    }
}
