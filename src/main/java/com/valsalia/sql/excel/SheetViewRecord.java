package com.valsalia.sql.excel;

/**
 * This components represents the BIFF record defining various information
 * regarding the visual representation of a specific sheet.
 *
 */
class SheetViewRecord extends ContinuableRecord {

    /**Option flags. */
    private int options;
    /**
     * The index of the first visible row.
     */
    private int firstRow;

    /**
     * The index of the first visible column.
     */
    private int firstCol;

    /**
     * Index of the grid color. New BIFF8 records use 64, others 0.
     */
    private int gridColor;

    /**
     * Zoom factor of the normal view.
     */
    private int zoomNormal;

    /**
     * Zoom factor of the preview.
     */
    private int zoomPreview;

    protected boolean isActive() {
        return (options & 0x200) != 0;
    }

    protected void setActive(boolean show) {
        if (show) {
            options |= 0x200;
        } else {
            options &= ~0x200;
        }
    }

    protected SheetViewRecord(BiffWorkbook workbook) {
        super(0x23E);

        // The default option flags of each new sheet are
        // defined here.
        options = 0;
        // New sheets start with bits 0x2, 0x4, 0x10, 0x20, 0x80 and 0x400 set, giving 0x4B6. Bit
        // 0x200 (the sheet is selected) stays clear.
        options |= 0x2;
        options |= 0x4;
        options |= 0x10;
        options |= 0x20;
        options |= 0x80;
        options |= 0x400;
        // Zoom factors and first row and column stay zero for new records.
        if (workbook.isBiff8()) {
            gridColor = 64;
        } else {
            gridColor = 0;
        }
    }


    /**
     * BIFF8 records take 18 bytes and older ones 10. Options, first row and first column take two
     * bytes each at 0, 2 and 4. Unused bytes stay zero.
     */
    protected byte[] serialize(BiffWorkbook workbook) {
        byte[] data = null;
        if (workbook.isBiff8()) {
            data = new byte[18];
        } else {
            data = new byte[10];
        }
        com.valsalia.global.IntBytes.putInt(options,
                                     data,
                                     0,
                                     2);
        com.valsalia.global.IntBytes.putInt(firstRow,
                                     data,
                                     2,
                                     2);
        com.valsalia.global.IntBytes.putInt(firstCol,
                                     data,
                                     4,
                                     2);
        if (workbook.isBiff8()) {
            // In BIFF8 the grid color takes two bytes and the zoom factors sit at 10 and 12. Bytes
            // 8, 9 and 14 to 17 stay zero.
            com.valsalia.global.IntBytes.putInt(gridColor,
                                         data,
                                         6,
                                         2);
            com.valsalia.global.IntBytes.putInt(zoomNormal,
                                         data,
                                         10,
                                         2);
            com.valsalia.global.IntBytes.putInt(zoomPreview,
                                         data,
                                         12,
                                         2);
        } else {
            // Older versions store the grid color in four bytes, which fills the record to its
            // 10-byte end.
            com.valsalia.global.IntBytes.putInt(gridColor,
                                         data,
                                         6,
                                         4);
        }
        return data;
    }

    /**
     * Constructor to init this component of the workbook using the underlying raw BIFF records.
     *
     */
    protected SheetViewRecord(int biffRecordId, com.valsalia.global.ByteArrayBuffer g, BiffWorkbook workbook) {
        super(biffRecordId);

        // Init process. We read the fields from the
        // record and store raw values for those of no
        // particular interest.
        options = g.getInt(0, 2);
        firstRow = g.getInt(2, 2);
        firstCol = g.getInt(4, 2);
        if (workbook.isBiff8()) {
            gridColor = g.getInt(6, 2);
            zoomNormal = g.getInt(10, 2);
            zoomPreview = g.getInt(12, 2);
        } else {
            gridColor = g.getInt(6, 4);
        }
    }
}
