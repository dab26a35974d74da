/*
 * Static helpers read values from an XmlElement tree and convert the text to int or boolean, with
 * fixed fallbacks when nothing is found. The one instance method builds an XmlPart from the held
 * buffer settings and reads it. Most public methods pass to a private variant with ignoreCase set
 * to false. Path-only lookups check an attribute of that name on the root first and then fall back
 * to a child element's value. Path-plus-attr lookups read attr from the child found by path.
 * findNodeByKeysMatch is the only helper that changes its input.
 */
package com.valsalia.xml;

import com.valsalia.concurrent.BufferConfig;
import com.valsalia.concurrent.ConnectionInfo;
import com.valsalia.concurrent.Handle;
import com.valsalia.global.ObjectArrayList;
import com.valsalia.global.ObjectList;
import com.valsalia.global.ResourceResolver;

public class XmlHelper {
    ResourceResolver resolver;
    BufferConfig settings;

    public XmlHelper(ResourceResolver resolver, BufferConfig settings) {
        this.settings = settings;
        this.resolver = resolver;
    }

    /**
     * Garbage collection runs the same reference clearing as an explicit release call.
     */
    @Override
    protected void finalize() {
        release();
    }

    public synchronized void release() {
        resolver = null;
        settings = null;
    }

    /**
     * The part is read before it is returned, so the caller gets it already populated. Any
     * XmlException from read reaches the caller, and in that case no part is returned.
     */
    public XmlPart execute(ConnectionInfo ci, Handle handle, boolean parallel) throws XmlException {
        XmlPart part = new XmlPart(ci, handle, settings, null);
        part.read();
        return part;
    }

    public static boolean matchesString(String left, String right, boolean ignoreCase) {
        if (ignoreCase) {
            // When left is null, the result is true only if right is also null. For example,
            // (null, null) gives true and (null, "a") gives false.
            return left != null ? left.equalsIgnoreCase(right) : left == right;
        }
        return left != null ? left.equals(right) : left == right;
    }

    public static Object getValue(XmlElement root, String path) {
        return getValueOrNull(root, path, false);
    }

    private static Object getValueOrNull(XmlElement root, String path, boolean ignoreCase) {
        // An attribute wins over a child element of the same name. A root with id="5" and a child
        // id element valued 7 yields "5".
        String text = root.getAttribute(path, 0, ignoreCase);
        if (text != null) {
            return text;
        }
        XmlElement node = root.findChild(path, ignoreCase);
        // A child's value need not be a String. Callers that need text treat any other value as
        // missing.
        return node != null ? node.getValue() : null;
    }

    public static int getInt(XmlElement root, String path) {
        return getIntInternal(root, path, 0, false);
    }

    public static int getIntDefault(XmlElement root, String path, int defaultValue) {
        return getIntInternal(root, path, defaultValue, false);
    }

    private static int getIntInternal(XmlElement root, String path, int defaultValue, boolean ignoreCase) {
        Object value = getValueOrNull(root, path, ignoreCase);
        if (value instanceof String) {
            // Text that is not a number, such as "" or "abc", throws NumberFormatException. The
            // default applies only when no String value exists.
            return Integer.parseInt((String) value);
        }
        return defaultValue;
    }

    public static int getIntAt(XmlElement root, String path, String attr) {
        return getIntAtInternal(root, path, attr, false);
    }

    private static int getIntAtInternal(XmlElement root, String path, String attr, boolean ignoreCase) {
        String value = findStringInternal(root, path, attr, ignoreCase);
        // A missing child and a missing attribute both give 0, so a stored "0" cannot be told
        // apart from absence.
        return value != null ? Integer.parseInt(value) : 0;
    }

    public static int getIntOrMinusOne(XmlElement root, String path, String attr) {
        return getIntOrMinusOneInternal(root, path, attr, false);
    }

    private static int getIntOrMinusOneInternal(XmlElement root, String path, String attr, boolean ignoreCase) {
        String value = findStringInternal(root, path, attr, ignoreCase);
        // Absence gives -1 here instead of 0. A stored "-1" still cannot be told apart from
        // absence.
        return value != null ? Integer.parseInt(value) : -1;
    }

    public static boolean getBoolean(XmlElement root, String path, String attr) {
        return getBooleanInternal(root, path, attr, false);
    }

    private static boolean getBooleanInternal(XmlElement root, String path, String attr, boolean ignoreCase) {
        // A missing child or attribute reaches isTrueText as null and yields false.
        return isTrueText(findStringInternal(root, path, attr, ignoreCase));
    }

    public static String getAttribute(XmlElement root, String name) {
        return root.getAttribute(name, 0, false);
    }

    public static int getIntOrZero(XmlElement root, String name) {
        String value = getAttribute(root, name);
        // Unlike getIntAt, this reads an attribute on root itself rather than on a child.
        return value != null ? Integer.parseInt(value) : 0;
    }

    public static int getIntOrNegative(XmlElement root, String name) {
        String value = getAttribute(root, name);
        return value != null ? Integer.parseInt(value) : -1;
    }

    public static boolean isTrue(XmlElement root, String name) {
        return isTrueText(getAttribute(root, name));
    }

    // an xsd:boolean as the format writes it
    private static boolean isTrueText(String value) {
        // Only the exact strings "true" and "1" count as true. "TRUE", "yes" and null all give
        // false.
        return "true".equals(value) || "1".equals(value);
    }

    public static XmlElement findNodeByKeys(XmlElement row, String name, String key1, String value1, String key2,
            String value2) {
        return findNodeByKeysMatch(row, name, key1, value1, key2, value2, false);
    }

    public static XmlElement findNodeByKeysMatch(XmlElement row, String name, String key1, String value1,
            String key2, String value2, boolean ignoreCase) {
        // A row's value is either a single element or an ObjectList of them. A match needs the
        // element name and both key attribute values to agree. A null expected value matches only
        // an absent attribute.
        if (row.getValue() instanceof XmlElement) {
            XmlElement r = (XmlElement) row.getValue();
            if (matchesString(r.getName(), name, ignoreCase) && matchesString(value1, getAttribute(r, key1), ignoreCase)
                    && matchesString(value2, getAttribute(r, key2), ignoreCase)) {
                // The match is detached from the row, so calling again cannot return the same
                // element.
                row.setValue(null);
                return r;
            }
        } else if (row.getValue() instanceof ObjectList) {
            ObjectList list = (ObjectList) row.getValue();
            // Only the first match in list order is removed and returned. Any other kind of row
            // value, or no match, gives null.
            for (int i = 0; i < list.size(); i++) {
                Object o = list.get(i);
                if (o instanceof XmlElement) {
                    XmlElement r = (XmlElement) o;
                    if (matchesString(r.getName(), name, ignoreCase) && matchesString(value1, getAttribute(r, key1), ignoreCase)
                            && matchesString(value2, getAttribute(r, key2), ignoreCase)) {
                        list.removeAt(i);
                        return r;
                    }
                }
            }
        }
        return null;
    }

    public static String getString(XmlElement root, String path) {
        return getStringInternal(root, path, null, false);
    }

    public static String getStringDefault(XmlElement root, String path, String defaultValue) {
        return getStringInternal(root, path, defaultValue, false);
    }

    private static String getStringInternal(XmlElement root, String path, String defaultValue, boolean ignoreCase) {
        Object value = getValueOrNull(root, path, ignoreCase);
        if (value instanceof String) {
            return (String) value;
        }
        return defaultValue;
    }

    public static String findString(XmlElement root, String path, String attr) {
        return findStringInternal(root, path, attr, false);
    }

    private static String findStringInternal(XmlElement root, String path, String attr, boolean ignoreCase) {
        XmlElement node = root.findChild(path, ignoreCase);
        // ignoreCase reaches only the child lookup. The attribute name is always matched
        // case-sensitively.
        return node != null ? getAttribute(node, attr) : null;
    }

    public static XmlElement getChild(XmlElement base, String name) {
        return base.findChild(name, false);
    }

    public static XmlElement getChildBefore(XmlElement base, String name, String stopName) {
        return base.findChildBefore(name, stopName, false);
    }

    public static ObjectArrayList getChildren(XmlElement base, String name) {
        return base.findChildren(name, false);
    }

}
