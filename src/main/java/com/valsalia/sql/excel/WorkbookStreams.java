/*
 * Keeps the given XML root and two lists that XlsxElements.readList builds from it with codes 0x08
 * and then 0x09, both using the same theme font tables.
 */
package com.valsalia.sql.excel;

import com.valsalia.global.ObjectArrayList;
import com.valsalia.xml.XmlElement;

import java.sql.SQLException;

class WorkbookStreams {
    protected XmlElement root;
    protected ObjectArrayList authors;
    protected ObjectArrayList comments;

    WorkbookStreams(XmlElement root, FontTable[] themes)
            throws SQLException {
        this.root = root;

        authors = XlsxElements.readList(
                0x08,
                root, themes);
        comments = XlsxElements.readList(
                0x09,
                root, themes);
    }
}
