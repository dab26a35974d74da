/*
 * Reads and writes a record made of a 16-bit version, 16-bit flags, two reserved 16-bit values
 * and, for BIFF8, two 32-bit values. The buffer constructor parses these fields from fixed
 * offsets. The version/flags constructor fills the remaining fields with fixed defaults for
 * writing. serialize emits the same layout, but it chooses the long or short form from the
 * workbook rather than from the stored version.
 */
package com.valsalia.sql.excel;

import com.valsalia.global.ByteArrayBuffer;

 class BofRecord extends ContinuableRecord
{
    protected static final int BIFF5_VERSION = 1280;
    protected static final int BIFF8_VERSION = 1536;
    protected int version;
    protected int flags;
    private int reserved1;
    private int reserved2;
    private int primaryValue;
    private int secondaryValue;
    protected static final int VALUE_5 = 5;
    protected static final int VALUE_6 = 6;
    protected static final int VALUE_16 = 16;
    protected static final int VALUE_32 = 32;
    protected static final int VALUE_64 = 64;
    protected static final int VALUE_256 = 256;
    
    protected BofRecord(final int sid, final ByteArrayBuffer stream) {
        super(sid);
        this.version = stream.getInt(0, 2);
        this.flags = stream.getInt(2, 2);
        this.reserved1 = stream.getInt(4, 2);
        this.reserved2 = stream.getInt(6, 2);
        // For any other version the two 32-bit values stay at 0, and only the first 8 bytes of the
        // buffer are read.
        if (this.version == BIFF8_VERSION) {
            this.primaryValue = stream.getInt(8, 4);
            this.secondaryValue = stream.getInt(12, 4);
        }
    }
    
    protected BofRecord(final int version, final int flags) {
        super(2057);
        this.version = version;
        this.flags = flags;
        this.reserved1 = 6423;
        this.reserved2 = 1997;
        if (version == BIFF8_VERSION) {
            this.primaryValue = 16585;
            this.secondaryValue = 262;
        }
        else {
            this.primaryValue = 225;
            this.secondaryValue = 131084;
        }
    }
    
    @Override
    protected byte[] serialize(final BiffWorkbook workbook) {
        final ByteArrayBuffer out = new ByteArrayBuffer(16);
        out.writeShort(this.version);
        out.writeShort(this.flags);
        out.writeShort(this.reserved1);
        out.writeShort(this.reserved2);
        // A record read with version 1280 but written into a BIFF8 workbook therefore gains two
        // 32-bit zeros and comes out at 16 bytes.
        if (workbook.isBiff8()) {
            out.writeInt(this.primaryValue);
            out.writeInt(this.secondaryValue);
        }
        return out.toByteArray();
    }
}
