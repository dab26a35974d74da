package com.valsalia.sql.excel;

import com.valsalia.xml.XmlElement;
import com.valsalia.xml.XmlHelper;

/**
 * This class represents the fill pattern information defined in an XML
 * element containing fill details.
 *
 */
class FillPattern {
    /**
     * The pattern type.
     *
     */
    private String patternType;

    /**
     * The foreground color as an integer.
     */
    private int fgColor;

    /**
     * The background color as an integer.
     */
    private int bgColor;

    /**
     * Initializes the fill pattern information contained within a given XML element.
     *
     */
    protected FillPattern(XmlElement a) {
        // Without an element, the default values of the fields are kept.
        if (a != null) {
            // Colors must be decimal integer strings, since any other text makes Integer.parseInt
            // throw NumberFormatException. A missing color leaves 0.
            String fill = XmlHelper.findString(a,
                    "patternFill",
                    "fgColor");

            if (fill != null) {
                // Try to parse the integer string.
                fgColor = Integer.parseInt(fill);
            }

            fill = XmlHelper.findString(a,
                    "patternFill",
                    "bgColor");
            if (fill != null) {
                // Try to parse the integer string.
                bgColor = Integer.parseInt(fill);
            }

            // patternType stays null when the element has no such attribute.
            patternType = XmlHelper.findString(a,
                    "patternFill",
                    "patternType");
        }
    }
}
