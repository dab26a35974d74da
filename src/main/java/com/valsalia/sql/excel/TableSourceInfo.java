/*
 * Copies an XML element's name, pivot, table and count attributes into fields; a null element
 * leaves them null, false and zero.
 */
package com.valsalia.sql.excel;

import com.valsalia.xml.XmlElement;
import com.valsalia.xml.XmlHelper;

class TableSourceInfo {
	String name;
	protected boolean pivot;
	protected boolean table;
	protected int count;

	TableSourceInfo(XmlElement source) {
		if (source != null) {
			name = XmlHelper.getAttribute(source, "name");
			pivot = XmlHelper.isTrue(source, "pivot");
			table = XmlHelper.isTrue(source, "table");
			count = XmlHelper.getIntOrZero(source, "count");
		}
	}
}
