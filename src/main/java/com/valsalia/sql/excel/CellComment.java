/*
 * Copies a ref string, an integer author id and an optional text child from an XML element. The
 * text child is parsed through SheetDataHolder using the given theme tables.
 */
package com.valsalia.sql.excel;

import com.valsalia.xml.XmlElement;
import com.valsalia.xml.XmlHelper;
import java.sql.SQLException;

class CellComment
{
	String ref;
	int authorId;

	SheetDataHolder text;

	CellComment(final XmlElement cc, final FontTable[] themes) throws SQLException
	{
		// With a null element, ref and text stay null and authorId stays zero.
		if (cc != null)
		{
			ref = XmlHelper.getAttribute(cc, "ref");
			authorId = XmlHelper.getIntOrZero(cc, "authorId");

			final XmlElement t = XmlHelper.getChild(cc, "text");
			if (t != null)
				text = new SheetDataHolder(t, themes);
		}
	}
}
