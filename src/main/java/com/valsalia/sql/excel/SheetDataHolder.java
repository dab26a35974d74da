package com.valsalia.sql.excel;

import com.valsalia.global.ObjectArrayList;
import com.valsalia.xml.XmlElement;

import java.sql.SQLException;

class SheetDataHolder {
    ObjectArrayList runs;

    /**
     * Kept exactly as XlsxElements.readList returns it for code 0x0A.
     */
    SheetDataHolder(XmlElement r, FontTable[] themes) throws SQLException {
        runs = XlsxElements.readList(0x0A, r, themes);
    }
}
