/*
 * Holds one element as a mutable tree node: a name, a value slot whose shape changes as children
 * are added, and a flat name/value attribute array. Every read goes through getChildAt, and every
 * positional edit first goes through children(), which turns the value into an ObjectArrayList.
 */
package com.valsalia.xml;

import com.valsalia.global.ObjectArrayList;
import com.valsalia.global.ObjectList;

/**
 * An element of an XML part. The name is the qualified name as written, prefix included. The value
 * is null for an empty element, the text of a leaf element, its only child element, or an
 * ObjectList of the children (elements and the text between them). Attributes keep their order.
 */
public class XmlElement {
	protected String name;
	protected Object value;
	// name and value of each attribute in turn
	protected String[] attributes = new String[0];

	public XmlElement(String name) {
		this.name = name;
	}

	/** An element holding value: its text, or its only child element. */
	public XmlElement(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	/**
	 * The child at the index, an element or a text; null past the last child.
	 */
	public Object getChildAt(int index) {
		// A value that is not a list, a leaf's text included, counts as child 0; a null value
		// gives null at every index, and the loops below stop at the first null.
		if (value instanceof ObjectList) {
			ObjectList list = (ObjectList) value;
			return index < list.size() ? list.get(index) : null;
		}
		return index == 0 ? value : null;
	}

	/**
	 * Only an ObjectArrayList is grown in place; for example, empty then a then b gives the value
	 * a and then the list [a, b].
	 */
	public void addChild(Object child) {
		if (value == null) {
			value = child;
		} else if (value instanceof ObjectArrayList) {
			((ObjectArrayList) value).add(child);
		} else {
			ObjectArrayList list = new ObjectArrayList();
			list.add(value);
			list.add(child);
			value = list;
		}
	}

	/** The children as a list that the element holds from then on. */
	private ObjectArrayList children() {
		// Copies through getChildAt, so copying stops at the first null entry; once this has run,
		// value stays an ObjectArrayList even when it holds one child or none.
		if (!(value instanceof ObjectArrayList)) {
			ObjectArrayList list = new ObjectArrayList();
			for (int i = 0; getChildAt(i) != null; i++) {
				list.add(getChildAt(i));
			}
			value = list;
		}
		return (ObjectArrayList) value;
	}

	/** The index of the child, or -1. */
	public int indexOf(Object child) {
		for (int i = 0; getChildAt(i) != null; i++) {
			// Children are compared by identity, not equals, so an equal but distinct String is
			// not found.
			if (getChildAt(i) == child) {
				return i;
			}
		}
		return -1;
	}

	/** Inserts the child at the index, or appends it when the index is past the last child. */
	public void insertChild(int index, Object child) {
		ObjectArrayList list = children();
		list.insert(Math.min(index, list.size()), child);
	}

	/** Inserts the child before next, or appends it when next is no child. */
	public void insertElementBefore(Object child, Object next) {
		int index = indexOf(next);
		// Example: an absent next gives -1, then Integer.MAX_VALUE, which insertChild clamps to
		// the list size, so the child is appended.
		insertChild(index < 0 ? Integer.MAX_VALUE : index, child);
	}

	public void removeChild(Object child) {
		int index = indexOf(child);
		if (index >= 0) {
			children().removeAt(index);
		}
	}

	public void removeChildren() {
		value = null;
	}

	public void setChildren(ObjectList children) {
		// Keeps the caller's list itself, so later edits act on that list when it is an
		// ObjectArrayList.
		value = children;
	}

	/** Sets every attribute of source on this element. */
	public void copyAttributes(XmlElement source) {
		for (int i = 0; i < source.attributes.length; i += 2) {
			setAttribute(source.attributes[i], source.attributes[i + 1]);
		}
	}

	public void setAttribute(String name, String value) {
		int i = 0;
		while (i < attributes.length && !attributes[i].equals(name)) {
			i += 2;
		}
		// Names are compared with equals; a new name grows the array by one pair, so [a, 1] plus b
		// gives [a, 1, b, 2], while setting a again only replaces 1.
		if (i == attributes.length) {
			String[] grown = new String[i + 2];
			System.arraycopy(attributes, 0, grown, 0, i);
			attributes = grown;
			attributes[i] = name;
		}
		attributes[i + 1] = value;
	}

	/**
	 * The value of the index-th attribute called name (0 for the first), or null.
	 */
	public String getAttribute(String name, int index, boolean ignoreCase) {
		for (int i = 0; i < attributes.length; i += 2) {
			// index is decremented only on a name match, so it counts matches: index 1 returns the
			// second attribute whose name matches.
			if (XmlHelper.matchesString(attributes[i], name, ignoreCase) && index-- == 0) {
				return attributes[i + 1];
			}
		}
		return null;
	}

	public XmlElement findChild(String name, boolean ignoreCase) {
		return findChildBefore(name, null, ignoreCase);
	}

	/**
	 * The first child element called name that comes before any child called stopName.
	 */
	public XmlElement findChildBefore(String name, String stopName, boolean ignoreCase) {
		Object child;
		for (int i = 0; (child = getChildAt(i)) != null; i++) {
			if (child instanceof XmlElement) {
				String childName = ((XmlElement) child).name;
				// A child is tested against name before stopName, so a child that matches both is
				// returned.
				if (XmlHelper.matchesString(childName, name, ignoreCase)) {
					return (XmlElement) child;
				}
				if (stopName != null && XmlHelper.matchesString(childName, stopName, ignoreCase)) {
					break;
				}
			}
		}
		return null;
	}

	public ObjectArrayList findChildren(String name, boolean ignoreCase) {
		ObjectArrayList found = new ObjectArrayList();
		Object child;
		for (int i = 0; (child = getChildAt(i)) != null; i++) {
			if (child instanceof XmlElement && XmlHelper.matchesString(((XmlElement) child).name, name, ignoreCase)) {
				found.add(child);
			}
		}
		return found;
	}
}
