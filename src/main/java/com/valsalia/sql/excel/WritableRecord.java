/*
 * Base for records that write themselves into a buffer, given the owning workbook.
 */
package com.valsalia.sql.excel;

import com.valsalia.global.ByteArrayBuffer;

abstract class WritableRecord extends BaseRecord {
    protected WritableRecord(int record){
        super(record);
    }
    protected abstract void writeRecord(ByteArrayBuffer bf,BiffWorkbook owner);
}
