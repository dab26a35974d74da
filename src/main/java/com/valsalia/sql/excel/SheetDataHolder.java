package com.valsalia.sql.excel;

import com.valsalia.global.ObjectArrayList;
import com.valsalia.xml.XmlElement;

import java.sql.SQLException;

class SheetDataHolder {
    ObjectArrayList sheetData;

    /**
     * Kept exactly as ColorPalette2.read returns it for code 0x0A.
     */
    SheetDataHolder(XmlElement r, FontTable[] fontTable) throws SQLException {
        sheetData = ColorPalette2.readList(0x0A, r, fontTable); // sheetData
    }
}
