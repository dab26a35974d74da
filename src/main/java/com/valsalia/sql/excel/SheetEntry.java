package com.valsalia.sql.excel;

import com.valsalia.xml.XmlElement;
import com.valsalia.xml.XmlHelper;

class SheetEntry implements StringSink {

    /**
     * The name of this sheet.
     */
    protected String name;

    /**
     * The ID of this sheet.
     */
    protected int sheetId;

    /**
     * The relation id of this sheet.
     * @see #accept
     */
    protected String relId;

    /**
     * This field represents the prefix under which the relId declaration is
     * stored, namely "r" or "d3p1".
     */
    protected String relPrefix = "r";

    /**
     * XML element representing this sheet.
     */
    protected XmlElement element;

    /**
     * Connection information of this sheet.
     */
    protected com.valsalia.concurrent.ConnectionInfo handle;

    /**
     * Hidden flag of this sheet.
     */
    protected boolean hidden;

    /**
     * The new id is stored here and on the sheet element under the prefix found when reading, so
     * "d3p1" sheets keep writing "d3p1:id".
     */
    public void accept(String value) {

        // We will vice versa store the relation ID.
        relId = value;

        element.setAttribute(relPrefix + ":id",
                value);
    }

    SheetEntry(XmlElement l) {
        // We store this reference to the sheet declaration.
        element = l;

        // We get the name of the sheet.
        name = XmlHelper.getAttribute(l,
                "name");

        // We get the sheet id, although this is NOT guaranteed.
        sheetId = XmlHelper.getIntOrNegative(l,
                "sheetId");

        // We get the relation id.
        relId = XmlHelper.getAttribute(l,
                relPrefix + ":id");

        // The "d3p1:id" fallback is tried only when "r:id" is absent. If neither exists, relId
        // stays null and the prefix stays "r".
        if (relId == null) {
            String relation = XmlHelper.getAttribute(l,
                    "d3p1:id");

            // If this is the case, we will use the other prefix.
            if (relation != null) {
                relPrefix = "d3p1";
                relId = relation;
            }
        }
    }
}
