package com.valsalia.sql.excel;

/**
 * This class represents records that are kept as raw data only.
 *
 */
class ExtendedCellRecord extends BinaryRecord {

    /**
     * The data is passed on unchanged, and no fields are parsed here.
     */
    protected ExtendedCellRecord(int biffRecordId, com.valsalia.global.ByteArrayBuffer g) {
        super(biffRecordId, g);
    }
}
