/*
 * Handles number cells in RK form. toNumber unpacks a 32-bit RK value, and toValue converts the
 * result the same way NumberCell does. canUseRk decides whether another cell can be stored as RK
 * and returns the bits through rk[0]. The raw rk is kept, so a cell read as RK is written back
 * with the same bits.
 */
package com.valsalia.sql.excel;

import com.valsalia.global.ByteArrayBuffer;

import java.sql.SQLException;
import java.util.Date;

/**
 * A number cell in the compact RK form (RK, 638): a 30-bit integer or the upper 30 bits of a
 * double, either of them possibly a hundredth of the stored value.
 */
class RkRecord extends RowRangeRecord {
	private Object value;
	private int rk;

	public Object getValue() {
		return value;
	}

	public int getValueType() {
		return com.valsalia.sql.common.SqlTypeUtil.typeOf(value);
	}

	protected RkRecord(int type, ByteArrayBuffer in, BiffWorkbook workbook) throws SQLException {
		super(type, in);
		rk = in.getInt(6, 4);
		value = toValue(rk, formatIndex, workbook);
	}

	protected RkRecord(IndexSpan range, CellContent cell, int formatIndex, int rk) {
		super(638, range.getFirstIndex(), range.getLastIndex(), formatIndex);
		this.value = cell.getValue();
		this.rk = rk;
	}

	/** The number an RK value stands for. */
	protected static double toNumber(int rk) {
		double d;
		if ((rk & 0x02) != 0) {
			// When bit 1 is set, the upper 30 bits are a signed integer, and the arithmetic shift
			// keeps the sign: rk 0x0A gives 2.
			d = rk >> 2;
		} else {
			// Otherwise the upper 30 bits become the high bits of a double, with the low 34 bits
			// zero.
			d = Double.longBitsToDouble(((long) (rk & 0xFFFFFFFC)) << 32);
		}
		// Bit 0 divides the result by 100: rk 0x0B gives 2 / 100 = 0.02.
		return (rk & 0x01) != 0 ? d / 100 : d;
	}

	/** The cell value of an RK value with the format of the XF at xfIndex. */
	protected static Object toValue(int rk, int xfIndex, BiffWorkbook workbook) throws SQLException {
		return NumberCell.convertNumber(toNumber(rk), xfIndex, workbook);
	}

	/**
	 * Whether a plain number or date cell can be written as RK without loss; if so, the RK
	 * value is put in rk[0].
	 */
	protected static boolean canUseRk(int[] rk, CellContent cell, BiffWorkbook workbook) {
		if (cell instanceof RkRecord) {
			// A cell that is already in RK form reuses its stored bits unchanged.
			rk[0] = ((RkRecord) cell).rk;
			return true;
		}
		if (!(cell instanceof SerializableValue || cell instanceof NumberCell)) {
			return false;
		}
		Object v = cell.getValue();
		double d;
		if (v instanceof Number) {
			d = ((Number) v).doubleValue();
		} else if (v instanceof Date) {
			d = workbook.toExcelDate((Date) v);
		} else {
			return false;
		}
		// The value is tried as it is, then times 100 with bit 0 set. For example, 0.01 fails both
		// tests as it is, but 1.0 fits as an integer and gives rk 7.
		for (int hundredths = 0; hundredths < 2; hundredths++) {
			double x = hundredths == 0 ? d : d * 100;
			// An integer must fit in 30 signed bits, from -2^29 to 2^29 - 1.
			if (x == Math.rint(x) && x >= -(1 << 29) && x < (1 << 29)) {
				rk[0] = ((int) x << 2) | 0x02 | hundredths;
			} else {
				long bits = Double.doubleToLongBits(x);
				// A double is usable only when its low 34 bits are zero, since RK keeps just the
				// top 30.
				if ((bits & 0x3FFFFFFFFL) != 0) {
					continue;
				}
				rk[0] = (int) (bits >>> 32) | hundredths;
			}
			// The round trip through toNumber must give back d exactly, which rejects values that
			// the multiplication by 100 rounded.
			if (toNumber(rk[0]) == d) {
				return true;
			}
		}
		return false;
	}

	protected byte[] serialize(BiffWorkbook workbook) {
		ByteArrayBuffer out = new ByteArrayBuffer(16);
		writeFields(out);
		// The 4-byte rk follows the shared fields.
		out.writeInt(rk);
		return out.toByteArray();
	}
}
