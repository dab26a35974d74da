package com.valsalia.sql.excel;

/**
 * This class represents the BIFF record defining the visual properties
 * of a range of columns.
 *
 */
class ColumnInfoRecord extends ContinuableRecord {

    /**Index of the first column, these properties apply to. */
    protected int firstCol;

    /**Index of the last column, these properties apply to. */
    protected int lastCol;

    /**
     * This field keeps the option flags of this column range.
     *
     */
    private int flags;

    /**
     * This physical field contains the column width.
     */
    private int width;

    /**The outline and / or group level of the column range. */
    protected int outlineLevel;

    /**
     * This static property defines the default column width.
     */
    protected static int DEFAULT_WIDTH = 0xFFFF;

    /**
     * Setter of the column width. The flag 0x40 is set for any width
     * other than the default width.
     */
    protected void setWidth(int piWidth) {
        // The raw width is stored unchanged, and only the flag test treats a high-bit width as
        // default. So 0x8000 clears 0x40 while 0x0100 sets it.
        this.width = piWidth;
        // A width with the high bit set counts as default width.
        if ((piWidth & 0x8000) != 0) {
            piWidth = DEFAULT_WIDTH;
        }
        if (piWidth != DEFAULT_WIDTH) {
            flags |= 0x40;
        } else {
            flags &= ~0x40;
        }
    }

    /**
     * Returns the best-fit flag (0x10).
     *
     */
    private boolean isBestFit() {
        return (flags & 0x10) != 0;
    }

    /**
     * Setter of the best-fit flag.
     */
    protected void setBestFit(boolean pbBestFitWidth) {
        if (isBestFit() == pbBestFitWidth) {
            return;
        }
        if (pbBestFitWidth) {
            flags |= 0x10;
        } else {
            flags &= ~0x10;
        }
    }

    /**
     * Returns true if the flag 0x40 for a non default width is not set.
     *
     */
    private boolean isDefaultWidth() {
        return (flags & 0x40) == 0 ? true : false;
    }

    /**
     * Returns the outline flag (0x80).
     *
     */
    protected boolean isOutlined() {
        return (flags & 0x80) != 0;
    }

    /**
     * The layout is 16 bytes: first column at 0, last column at 4, width at 6 and flags as four
     * bytes at 12. Other bytes stay zero.
     */
    protected byte[] serialize(BiffWorkbook workbook) {
        byte[] data = new byte[16];
        com.valsalia.global.IntBytes.putInt(firstCol,
                                     data,
                                     0,
                                     2);
        com.valsalia.global.IntBytes.putInt(lastCol,
                                     data,
                                     4,
                                     2);
        com.valsalia.global.IntBytes.putInt(width,
                                     data,
                                     6,
                                     2);
        com.valsalia.global.IntBytes.putInt(flags,
                                     data,
                                     12,
                                     4);
        return data;
    }

    /**
     * Constructor to init this component of the workbook
     *
     */
    protected ColumnInfoRecord(int biffRecordId, com.valsalia.global.ByteArrayBuffer g) {
        super(biffRecordId);

        // Init process. We read the fields from the
        // record and store raw values for those of no
        // particular interest.
        this.firstCol = g.getInt(0, 2);
        this.lastCol = g.getInt(4, 2);
        // setWidth runs before the flags are read, so the flags read from offset 12 replace any
        // bit it set.
        setWidth(g.getInt(6, 2));
        this.flags = g.getInt(12, 4);
        // The outline level is kept in bits 16 to 27 of the flags.
        if (isOutlined()) {
            // For example, flags 0x00030080 give outline level 3.
            this.outlineLevel = (flags & 0xFFF0000) >> 16;
        }
    }

    protected ColumnInfoRecord(int rowIndex,
                               int width,
                               boolean bestFit) {
        super(0x208);
        firstCol = rowIndex;
        setWidth(width);
        // Default flags of a new column range.
        flags = 0x100;
        if (bestFit) {
            flags |= 0x10;
        }
        if (width != DEFAULT_WIDTH) {
            flags |= 0x40;
        }
        // New column ranges have no outline level.
        int outline = 0;
        if (outline != 0) {
            flags |= 0x80;
            flags |= outlineLevel << 16;
        }
        if (outline != 0) {
            outlineLevel = (flags & 0xFFF0000) >> 16;
        }
    }
}
