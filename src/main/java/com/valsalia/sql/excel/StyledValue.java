package com.valsalia.sql.excel;

import java.util.StringTokenizer;

/**
 * Helper class. Values of this type contain a value and style
 * information kept as a list of name/value pairs.
 * <p/>
 * The class also contains a helper method to check values, whether or
 * not they contain style information.
 *
 */
public class StyledValue {

    /**The plain value. */
    protected Object value;

    /**
     * Style information, each entry is a String array holding a name and a value.
     */
    protected com.valsalia.global.ObjectArrayList style;

    /**Constructor.
     *
     */
    private StyledValue(Object value, com.valsalia.global.ObjectArrayList style) {
        this.value = value;
        this.style = style;
    }

    /**
     * Sets a value at a specified position in an array respecting style
     * information. A string of the form "_style_;name=value;..." is not stored
     * as a value, but collected as style information in a StyledValue that is
     * put to the array.
     */
    protected static void putValue(Object[] array, int row, Object value) {
        // Stays null unless the value is a string with the "_style_;" prefix.
        com.valsalia.global.ObjectArrayList style = null;

        if (value instanceof String) {
            // We check, whether we are looking at style information directly.

            style = parseStyleString((String) value);
        }

        // No style information and no StyledValue at the target position: store the value as it is.
        if (style == null && (!(array[row] instanceof StyledValue))) {
            // A plain value stored at an empty or plain slot simply overwrites it.
            array[row] = value;
        } else if (array[row] instanceof StyledValue) {
            // A plain value replaces the stored value, style information is appended.
            if (style == null) {
                ((StyledValue) array[row]).value = value;
            } else {
                ((StyledValue) array[row]).style.addAll(style);
            }
        } else {
            // Style information for a plain value: wrap the existing value.
            array[row] = new StyledValue(array[row], style);
        }
    }

    /**
     * Parses styling information. Returns null if the string is no style string.
     *
     */
    private static com.valsalia.global.ObjectArrayList parseStyleString(String value) {
        com.valsalia.global.ObjectArrayList s = null;
        // The prefix check ignores case and needs ';' at index 7, so "_STYLE_;a=b" qualifies but
        // "_style_" alone does not.
        if (value.length() >= 8 && value.charAt(0) == '_' && value.charAt(7) == ';' && "_style_".equalsIgnoreCase(value.substring(0, 7))) {
            // Pairs are separated by ';', name and value by '='.
            StringTokenizer t = new StringTokenizer(value, ";");
            s = new com.valsalia.global.ObjectArrayList();
            while (t.hasMoreTokens()) {
                String tk = t.nextToken();
                int idx = tk.indexOf("=");
                // The leading "_style_" token has no '=' and is skipped. The split is at the first
                // '=', so "a=b=c" gives name "a" and value "b=c".
                if (idx > -1) {
                    String name = tk.substring(0, idx);
                    String n = tk.substring(idx + 1);
                    // Pairs with an empty name or value, such as "a=" or "=b", are dropped.
                    if (name.length() > 0 && n.length() > 0) {
                        s.add((Object) new String[]{name, n});
                    }
                }
            }
        }
        // A valid prefix without usable pairs returns an empty list, not null, so the caller still
        // wraps the existing value.
        return s;
    }
}
