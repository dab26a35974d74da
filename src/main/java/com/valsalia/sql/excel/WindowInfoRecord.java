package com.valsalia.sql.excel;

/**
 * This class represents the BIFF record defining the visual properties
 * of the workbook window.
 *
 */
class WindowInfoRecord extends ContinuableRecord {
    /**
     * Horizontal position of the window.
     */
    private int xWindow;

    /**
     * Vertical position of the window.
     */
    private int yWindow;

    /**
     * Width of the window.
     */
    private int windowWidth;

    /**
     * Height of the window.
     */
    private int windowHeight;

    /**
     * Value stored at offset 8.
     */
    private int tabRatio;

    /**
     * Index of the first sheet.
     */
    private int firstSheet;

    /**
     * Index of the active sheet.
     */
    private int activeSheet;

    /**
     * Count of selected sheets.
     */
    private int selectedTabs;

    /**
     * Value stored at offset 16.
     */
    private int displayWidth;

    /**
     * Constructor to init this component of the workbook using the underlying raw BIFF records.
     *
     */
    protected WindowInfoRecord(int biffRecordId, com.valsalia.global.ByteArrayBuffer g) {
        super(biffRecordId);
        // The record data is 18 bytes long: nine fields of two bytes.
        xWindow = g.getInt(0, 2);
        yWindow = g.getInt(2, 2);
        windowWidth = g.getInt(4, 2);
        windowHeight = g.getInt(6, 2);
        // tabRatio and displayWidth are kept only as read, so that they are written back.
        tabRatio = g.getInt(8, 2);
        firstSheet = g.getInt(10, 2);
        activeSheet = g.getInt(12, 2);
        selectedTabs = g.getInt(14, 2);
        displayWidth = g.getInt(16, 2);
    }

    /**
     * The first and active sheet indexes stay 0, and one sheet counts as selected.
     */
    protected WindowInfoRecord() {
        super(0x3D);
        // Default values of a new record.
        xWindow = 480;
        yWindow = 120;
        windowWidth = 8505;
        windowHeight = 4530;
        tabRatio = 56;
        selectedTabs = 1;
        displayWidth = 600;
    }

    /**
     * Writes the nine two-byte fields at the offsets the reading constructor uses, so a record
     * that is read in is written back in the same 18-byte layout.
     */
    protected byte[] serialize(BiffWorkbook workbook) {
        byte[] data = new byte[18];
        com.valsalia.global.IntBytes.putInt(xWindow,
                                     data,
                                     0,
                                     2);
        com.valsalia.global.IntBytes.putInt(yWindow,
                                     data,
                                     2,
                                     2);
        com.valsalia.global.IntBytes.putInt(windowWidth,
                                     data,
                                     4,
                                     2);
        com.valsalia.global.IntBytes.putInt(windowHeight,
                                     data,
                                     6,
                                     2);
        com.valsalia.global.IntBytes.putInt(tabRatio,
                                     data,
                                     8,
                                     2);
        com.valsalia.global.IntBytes.putInt(firstSheet,
                                     data,
                                     10,
                                     2);
        com.valsalia.global.IntBytes.putInt(activeSheet,
                                     data,
                                     12,
                                     2);
        com.valsalia.global.IntBytes.putInt(selectedTabs,
                                     data,
                                     14,
                                     2);
        com.valsalia.global.IntBytes.putInt(displayWidth,
                                     data,
                                     16,
                                     2);
        return data;
    }

}
