package com.valsalia.sql.excel;

import com.valsalia.global.ObjectArrayList;
import com.valsalia.xml.XmlElement;

import java.sql.SQLException;

class WorkbookStreams {
    protected XmlElement biffStream;
    protected ObjectArrayList firstPart;
    protected ObjectArrayList secondPart;

    WorkbookStreams(XmlElement biffStream, FontTable[] fonttable)
            throws SQLException {
        this.biffStream = biffStream;

        // Both lists come from the same element, with codes 0x08 and 0x09. A failure in the first
        // read skips the second.
        firstPart = ColorPalette2.readList(
                0x08,
                biffStream, fonttable);
        secondPart = ColorPalette2.readList(
                0x09,
                biffStream, fonttable);
    }
}
