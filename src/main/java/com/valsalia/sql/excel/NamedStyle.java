package com.valsalia.sql.excel;

import com.valsalia.xml.XmlElement;
import com.valsalia.xml.XmlHelper;

/**
 * Information about a named cell style: its name, the xf index, the
 * builtin id and further optional attributes.
 *
 */
class NamedStyle {
    /**
     * The actual name of the named style.
     */
    String name;

    /**
     * The xfId of this style.
     *
     */
    protected int xfId;

    /**
     * The builtinId of this style.
     *
     */
    protected int builtinId;

    /**
     * The level of this style (attribute "iLevel").
     *
     */
    protected int level;

    /**
     * Whether this style is hidden.
     *
     */
    protected boolean hidden;

    /**
     * Whether this style is a custom builtin style.
     *
     */
    protected boolean customBuiltin;

    /**
     * With a null element all fields keep their defaults: null name, zero ids and level, and both
     * flags false.
     */
    NamedStyle(XmlElement a) {
        if (a != null) {
            name = XmlHelper.getAttribute(a,
                    "name");

            // Missing numeric attributes read as 0, not as a negative marker.
            xfId = XmlHelper.getIntOrZero(a,
                    "xfId");

            builtinId = XmlHelper.getIntOrZero(a,
                    "builtinId");

            level = XmlHelper.getIntOrZero(a,
                    "iLevel");

            hidden = XmlHelper.isTrue(a,
                    "hidden");

            customBuiltin = XmlHelper.isTrue(a,
                    "customBuiltin");
        }
    }
}
