/*
 * Holds a number cell. Reading takes an 8-byte double from the record and turns it into a date or
 * a number according to the cell's XF. Writing puts the value back as the bit pattern of a double.
 * RkRecord reuses convertNumber, so both kinds of number cell convert the same way.
 */
package com.valsalia.sql.excel;

import java.sql.SQLException;
import java.util.Date;

class NumberCell extends RowRangeRecord {
	private Object value;

	public Object getValue() {
		return value;
	}

	public int getValueType() {
		// The type is derived from the converted value rather than from the record, so a
		// date-formatted cell can report a different type than a plain one.
		return com.valsalia.sql.common.SqlTypeUtil.typeOf(value);
	}

	protected NumberCell(int type, com.valsalia.global.ByteArrayBuffer in, BiffWorkbook workbook) throws SQLException {
		super(type, in);
		// An 8-byte double at offset 6, rebuilt from its bit pattern.
		double current = Double.longBitsToDouble(in.getLong(6, 8));
		value = convertNumber(current, formatIndex, workbook);
	}

	/**
	 * Builds a record of type 515 for writing. Only the plain value of the given cell is kept.
	 */
	protected NumberCell(IndexSpan range, CellContent value, int xfIndex) {
		super(515, range.getFirstIndex(), range.getLastIndex(), xfIndex);
		this.value = value.getValue();
	}

	/**
	 * A date format on the XF turns the number into a date. Otherwise the number is converted with
	 * the XF's format, or with none when there is no XF.
	 */
	protected static Object convertNumber(double cell, int formatIndex, BiffWorkbook workbook) throws SQLException {
		XfRecord xf = workbook.getExtendedFormat(formatIndex);
		if (xf != null) {
			if (xf.indexes.isDateFormat()) {
				return workbook.toDate(cell);
			}
		}
		// With no XF, numberToValue receives null in place of the format indexes.
		return CellValues.numberToValue(cell, xf != null ? xf.indexes : null);
	}

	protected static long toBits(Object value, BiffWorkbook workbook) {
		double d;
		// Anything that is not a Number is cast to Date and turned back into a serial number. Any
		// other type throws ClassCastException.
		if (value instanceof Number) {
			d = ((Number) value).doubleValue();
		} else {
			d = workbook.toExcelDate((Date) value);
		}
		return Double.doubleToLongBits(d);
	}

	protected byte[] serialize(BiffWorkbook workbook) {
		com.valsalia.global.ByteArrayBuffer out = new com.valsalia.global.ByteArrayBuffer(60);
		writeFields(out);
		// The 8 value bytes follow the shared fields; a Date value is first turned back into a
		// serial number by toBits.
		out.writeLong(toBits(value, workbook));
		return out.toByteArray();
	}
}
