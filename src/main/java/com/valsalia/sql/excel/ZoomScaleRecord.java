package com.valsalia.sql.excel;

/**
 * This class represents the BIFF record defining the scale factor at which
 * the sheet is displayed.
 *
 */
class ZoomScaleRecord extends ContinuableRecord {
    private int numerator;
    private int denominator;

    /**
     * Returns the scale factor at which the sheet should be scaled in
     * percent.
     */
    protected int getScale() {
        // Integer division truncates, so 3/4 gives 75 and 2/3 gives 66.
        return (numerator * 100) / denominator;
    }

    /**
     * The scale is written over a denominator of 100, so 2/3 read in is written back as 66/100.
     */
    protected byte[] serialize(BiffWorkbook workbook) {
        byte[] data = new byte[4];
        // The scale is written as a fraction of 100.
        com.valsalia.global.IntBytes.putInt(getScale(),
                                     data,
                                     0,
                                     2);
        com.valsalia.global.IntBytes.putInt(100,
                                     data,
                                     2,
                                     2);
        return data;
    }

    /**
     * Constructor to init this component of the workbook using the underlying raw BIFF records.
     *
     */
    protected ZoomScaleRecord(int biffRecordId, com.valsalia.global.ByteArrayBuffer g) {
        super(biffRecordId);

        // Init process. We read the fields from the
        // record and store raw values.
        numerator = g.getInt(0, 2);
        denominator = g.getInt(2, 2);
    }
}
