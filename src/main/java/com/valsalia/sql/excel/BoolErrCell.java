/*
 * Holds one cell whose value is either a Boolean or an ErrorValue. The value is read from a
 * record's payload bytes, or copied from a CellContent over an index span, and serialize writes
 * the same two bytes back after the shared row-range fields.
 */
package com.valsalia.sql.excel;

import com.valsalia.global.ByteArrayBuffer;

import java.sql.Types;

class BoolErrCell extends RowRangeRecord {
    private Object value;

    public Object getValue() {
        return value;
    }

    /**
     * Only Boolean values map to Types.BIT; error values are reported as Types.OTHER.
     */
    public int getValueType() {
        if (value instanceof Boolean) {
            return Types.BIT;
        } else {
            return Types.OTHER;
        }
    }

    protected BoolErrCell(int record, ByteArrayBuffer buffer) {
        super(record, buffer);
        // Byte 7 is the kind flag: 0 means boolean, any other value means error. Byte 6 holds the
        // boolean (1 is true, anything else false) or the error code.
        if (buffer.getByte(7) == 0) {
            value = buffer.getByte(6) == 1 ? Boolean.TRUE : Boolean.FALSE;
        } else {
            value = new ErrorValue(buffer.getByte(6));
        }
    }

    protected BoolErrCell(IndexSpan source, CellContent cell, int xfIndex) {
        // Built cells always carry record type 0x205.
        super(0x205, source.getFirstIndex(), source.getLastIndex(), xfIndex);
        this.value = cell.getValue();
    }

    protected byte[] serialize(BiffWorkbook book) {
        ByteArrayBuffer data = new ByteArrayBuffer(60);
        writeFields(data);
        // Writes the value byte first, then the flag (0 for boolean, 1 for error), matching the
        // read order. Any value that is not a Boolean is cast to ErrorValue.
        if (value instanceof Boolean) {
            data.writeByte(((Boolean) value).booleanValue() ? 1 : 0);
            data.writeByte(0);
        } else {
            data.writeByte(((ErrorValue) value).errorCode);
            data.writeByte(1);
        }
        return data.toByteArray();
    }
}
