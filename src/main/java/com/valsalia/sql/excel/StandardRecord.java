/*
 * A binary record that only passes its type and data to BinaryRecord.
 */
package com.valsalia.sql.excel;

import com.valsalia.global.ByteArrayBuffer;

class StandardRecord extends BinaryRecord {
    protected StandardRecord(int recordType, ByteArrayBuffer data) {
        super(recordType, data);
    }
}
