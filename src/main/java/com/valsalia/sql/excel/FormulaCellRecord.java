/*
 * Models a formula cell record read from BIFF data, keeping its cached result and the bytes after
 * the fixed part so it can be written back. The constructor reads the option flags at offset 14
 * and decodes the eight result bytes at offset 6. Those bytes become a SQL type code (VARCHAR,
 * BIT, 1111 for errors, 0 for empty, or the type of a numeric value) and a value object. serialize
 * rebuilds the same layout from those fields.
 */
package com.valsalia.sql.excel;

import com.valsalia.sql.common.SqlTypeUtil;

import java.sql.SQLException;
import java.sql.Types;

class FormulaCellRecord extends RowRangeRecord {
    private byte[] extraData;

    private int valueType;

    private int flags;

    public Object getValue() {
        return value;
    }

    private Object value;

    protected void setValue(Object value) {
        this.value = value;
    }

    public int getValueType() {
        return valueType;
    }

    protected boolean isFormula() {
        return (flags & 0x8) != 0;
    }

    protected byte[] serialize(BiffWorkbook w) {
        com.valsalia.global.ByteArrayBuffer g = new com.valsalia.global.ByteArrayBuffer(60);
        writeFields(g);
        // Non-numeric results take the eight bytes as a type byte, a zero or value byte, padding
        // and 0xFFFF in the last two bytes, which is the shape the constructor tests for.
        if (valueType == Types.VARCHAR) {
            g.writeByte(0);
            g.write(new byte[5]);
            g.writeShort(0xFFFF);
        } else if (valueType == Types.BIT) {
            g.writeByte(1);
            g.writeByte(0);
            g.writeByte(value == Boolean.TRUE ? 1 : 0);
            g.write(new byte[3]);
            g.writeShort(0xFFFF);
        } else if (valueType == 1111) {
            g.writeByte(2);
            g.writeByte(0);
            g.writeByte(((ErrorValue) value).errorCode);
            g.write(new byte[3]);
            g.writeShort(0xFFFF);
        } else if (valueType == 0) {
            g.writeByte(3);
            g.write(new byte[5]);
            g.writeShort(0xFFFF);
        } else {
            // Any other type code is written as the raw bits of a double produced by
            // NumberCell.toBits.
            g.writeLong(NumberCell.toBits(value, w));
        }
        // The flags go back at offset 14, followed by four zero bytes, so the trailing data starts
        // at offset 20 as it did when read.
        g.writeShort(flags);
        g.write(new byte[4]);
        g.write(extraData);
        return g.toByteArray();
    }

    protected FormulaCellRecord(int biffRecordId, com.valsalia.global.ByteArrayBuffer g, BiffWorkbook workbook) throws SQLException {
        super(biffRecordId, g);
        flags = g.getInt(14, 2);
        // The result type is taken from byte 6, marked by 0xFFFF at bytes 12 and 13.
        if (g.getByte(6) == 0 && g.getByte(12) == -1 && g.getByte(13) == -1) {
            valueType = Types.VARCHAR;
            // For String, normally a "FormulaStringRecord" is required.
            value = null;
        } else if (g.getByte(6) == 1 && g.getByte(12) == -1 && g.getByte(13) == -1) {
            // We have to wrap the boolean value in a Boolean.
            valueType = Types.BIT;
            value = g.getByte(8) == 1 ? Boolean.TRUE : Boolean.FALSE;
        } else if (g.getByte(6) == 2 && g.getByte(12) == -1 && g.getByte(13) == -1) {
            valueType = 1111;
            // We have to build our error value object here.
            value = new ErrorValue(g.getByte(8));
        } else if (g.getByte(6) == 3 && g.getByte(12) == -1 && g.getByte(13) == -1) {
            // Empty result.
            valueType = 0;
            value = null;
        } else {
            // We store the (approximated) return value.
            value =
                    NumberCell.convertNumber(Double.longBitsToDouble(g.getLong(6, 8)), formatIndex,
                                               workbook);
            valueType = SqlTypeUtil.typeOf(value);
        }

        // Keep the bytes following the fixed part of the record.
        if (g.size() > 20) {
            extraData = com.valsalia.global.ByteUtils.subArray(g.getBuffer(),
                    20,
                    g.size() - 20);
        }
    }
}
