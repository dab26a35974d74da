package com.valsalia.sql.excel;

import com.valsalia.xml.XmlElement;
import com.valsalia.xml.XmlHelper;

/**
 * This class contains pieces of information about workbook that are
 * independent of sheets in the workbook.
 *
 */
class WorkbookSettings {

    /**XML element of this workbook. */
    protected com.valsalia.xml.XmlElement bookHandle;

    /**When false (default), the 1900 date system will be used. */
    protected boolean date1904;


    /**
     * A null element leaves bookHandle null and date1904 false, which means the 1900 date system.
     */
    WorkbookSettings(XmlElement x) {
        if (x != null) {
            bookHandle = x;
            // The date1904 attribute is read and stored.
            date1904 = XmlHelper.isTrue(x, "date1904");
        }
    }
}
