/*
 * Builds cell values from XLSX cell elements and reports their SQL type. create reads the t
 * attribute for the cell kind and takes the text from is/t or v. It converts numbers,
 * shared-string indexes and booleans, then uses the cell's s style to turn numbers into dates or
 * other values through the workbook. All fields are transient, and writeObject and readObject
 * stream them by hand in one fixed order.
 */
package com.valsalia.sql.excel;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.SQLException;

class CellValue implements CellContent, Serializable {
	protected transient int index;
	protected transient byte type;
	protected transient int styleIndex;
	private transient Object value;

	public Object getValue() {
		return value;
	}

	private CellValue(Object value, int index, byte type, int styleIndex) {
		this.value = value;
		this.index = index;
		this.type = type;
		this.styleIndex = styleIndex;
	}

	/**
	 * The type stored at creation decides the result, not the converted value: a number cell
	 * reports DOUBLE even after create turned it into a date. Kinds not listed, such as formula
	 * strings, fall back to the SQL type of the value's own class.
	 */
	public int getValueType() {
		switch (type) {
			case ValueTypes.TYPE_NUMBER:
				return java.sql.Types.DOUBLE;
			case ValueTypes.TYPE_SHARED_STRING:
				return java.sql.Types.VARCHAR;

			case ValueTypes.TYPE_INLINE_STRING:
				return java.sql.Types.VARCHAR;
			case ValueTypes.TYPE_BOOLEAN:
				return java.sql.Types.BOOLEAN;
			case CellValues.TYPE_ERROR:
				return java.sql.Types.VARCHAR;
			default:
				return com.valsalia.sql.common.SqlTypeUtil.typeOf(value);
		}
	}

	protected static CellValue create(XlsxWorkbook book, com.valsalia.xml.XmlElement cell, int index) throws SQLException {
		byte type = CellValues.parseCellType(com.valsalia.xml.XmlHelper.getString(cell, "t"));
		Object value = null;
		switch (type) {
			// A missing is element leaves the value null. If is holds a single element, it is used
			// only when named t; otherwise all t children are joined, and with no t children the
			// value becomes an empty string.
			case ValueTypes.TYPE_INLINE_STRING: {
				com.valsalia.xml.XmlElement is = com.valsalia.xml.XmlHelper.getChild(cell, "is");
				if (is == null) {
					break;
				}
				if (is.getValue() instanceof com.valsalia.xml.XmlElement) {
					com.valsalia.xml.XmlElement t = (com.valsalia.xml.XmlElement) is.getValue();
					if (t.getName().equals("t")) {
						value = t.getValue();
					}
				} else {
					com.valsalia.global.ObjectArrayList ts = com.valsalia.xml.XmlHelper.getChildren(is, "t");
					if (ts.size() == 1) {
						value = ((com.valsalia.xml.XmlElement) ts.get(0)).getValue();
					} else {
						StringBuffer sb = new StringBuffer();
						for (int i = 0; i < ts.size(); i++) {
							sb.append((String) ((com.valsalia.xml.XmlElement) ts.get(i)).getValue());
						}
						value = sb.toString();
					}
				}
				break;
			}
			// The v text of a formula result is kept as it is, with no number or boolean
			// conversion.
			case ValueTypes.TYPE_FORMULA_STRING: {
				com.valsalia.xml.XmlElement v = com.valsalia.xml.XmlHelper.getChild(cell, "v");
				if (v != null) {
					value = v.getValue();
				}
				break;
			}
			default: {
				com.valsalia.xml.XmlElement v = com.valsalia.xml.XmlHelper.getChild(cell, "v");
				if (v != null) {
					value = v.getValue();
					if (value == null) {
						break;
					}
					switch (type) {
						case ValueTypes.TYPE_NUMBER:
							// A number's text is parsed as a Double, so it goes through the date and
							// number conversion below.
							value = Double.valueOf((String) value);
							break;
						case ValueTypes.TYPE_SHARED_STRING:
							// For a shared string the v text is its index, e.g. "3" yields
							// the fourth shared string.
							value = book.getSharedStrings().getString(Integer.parseInt((String) value));
							break;
						case ValueTypes.TYPE_BOOLEAN:
							// Only a leading '0' gives false; "1" or any other first character
							// gives true.
							value = ((String) value).charAt(0) == '0' ? Boolean.FALSE : Boolean.TRUE;
							break;
					}
				}
			}
		}
		// An absent s attribute gives 0, and style 0 is never looked up, so such a number is never
		// turned into a date.
		int styleIndex = com.valsalia.xml.XmlHelper.getIntOrZero(cell, "s");
		if (value != null) {
			// The number branch above is the one that makes a Double, so number cells are what
			// reach the style-based conversion.
			if (value instanceof Double) {
				Double num = (Double) value;
				CellRefRecord xf = null;
				if (styleIndex > 0) {
					xf = (CellRefRecord) book.getStyleValue(4, styleIndex);
				}
				if (xf != null && xf.isDateFormat()) { //is it date?
					value = book.dateFromNumber(num.doubleValue());
				} else {
					value = CellValues.boxedNumberToValue(num, xf);
				}
			}
		}
		return new CellValue(value, index, type, styleIndex);
	}

	/**
	 * Because every field is transient, these two methods carry all the state. readObject must
	 * read the same four items in the same order: index, type, styleIndex, value.
	 */
	private synchronized void writeObject(ObjectOutputStream out) throws IOException {
		out.writeInt(index);
		out.writeByte(type);
		out.writeInt(styleIndex);
		out.writeObject(value);
	}

	private synchronized void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		index = in.readInt();
		type = in.readByte();
		styleIndex = in.readInt();
		value = in.readObject();
	}
}
