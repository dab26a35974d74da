package com.valsalia.sql.excel;

/**
 * This class represents a BIFF record holding code page data.
 *
 */
class CodePageRecord extends ContinuableRecord {
    protected CodePageRecord() {
        super(0xE1);
    }

    /**
     * The bytes depend on the workbook version, so they are chosen at serialization time.
     */
    protected byte[] serialize(BiffWorkbook workbook) {
        if (workbook.isBiff8()) {
            // We will write Unicode, always.
            return new byte[]{(byte) 0xB0, 4};
        } else {
            // For other versions, the default code page data is written.
            return com.valsalia.global.GlobalConstants.DEFAULT_BYTES;
        }
    }
}
