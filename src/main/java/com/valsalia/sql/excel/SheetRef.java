package com.valsalia.sql.excel;

import com.valsalia.xml.XmlElement;
import com.valsalia.xml.XmlHelper;

/**
 * Helper class holding a single sheet reference and the index of the sheet.
 *
 */
class SheetRef {

    /**Value of the "r" attribute. */
    String relationId;

    /**Index of the sheet this reference points to. */
    protected int sheetIndex;

    /**
     * Constructor, obtaining the reference and the index of this sheet from
     * an Xml element.
     *
     */
    SheetRef(XmlElement ref,
             int index) {
        relationId = XmlHelper.getAttribute(ref,
                                       "r");

        // Any negative result counts as absent, so an explicit negative "i" also falls back to the
        // position passed in by the caller.
        sheetIndex = XmlHelper.getIntOrNegative(ref,
                                                "i");

        // If we do not have an index, we will use the supplied index.
        if (sheetIndex < 0) {
            sheetIndex = index;
        }
    }
}
