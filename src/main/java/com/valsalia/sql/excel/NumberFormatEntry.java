/*
 * Keeps the numFmtId attribute of one element and, only when a formatCode attribute exists, a
 * CellFormat built from it; otherwise formatter stays null.
 */
package com.valsalia.sql.excel;

import com.valsalia.xml.XmlElement;
import com.valsalia.xml.XmlHelper;

/**
 * A numFmt element of an OOXML style sheet.
 */
class NumberFormatEntry {
    String numFmtId;
    CellFormat formatter;

    NumberFormatEntry(XmlElement r) {
        numFmtId = XmlHelper.getAttribute(r, "numFmtId");
        String fmtc = XmlHelper.getAttribute(r, "formatCode");
        if (fmtc != null) formatter = new CellFormat(fmtc);
    }
}
