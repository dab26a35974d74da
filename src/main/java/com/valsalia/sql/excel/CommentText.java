package com.valsalia.sql.excel;

import com.valsalia.global.ObjectArrayList;
import com.valsalia.xml.XmlElement;

import java.sql.SQLException;

class CommentText {
    ObjectArrayList runs;

    /**
     * Kept exactly as XlsxElements.readList returns it for code 0x0A.
     */
    CommentText(XmlElement r, Theme[] themes) throws SQLException {
        runs = XlsxElements.readList(0x0A, r, themes);
    }
}
