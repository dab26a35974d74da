/*
 * Keeps a theme XML root and turns each child of a:themeElements/a:clrScheme into an int parsed
 * from hexadecimal text. For example, "FFFFFF" becomes 16777215.
 */
package com.valsalia.sql.excel;

import com.valsalia.global.IntList;
import com.valsalia.xml.XmlElement;
import com.valsalia.xml.XmlHelper;

class FontTable
{
	protected XmlElement root;

	protected IntList colors = new IntList();

	FontTable(final XmlElement root)
	{
		this.root = root;

		final XmlElement te = XmlHelper.getChild(root, "a:themeElements");
		if (te != null)
		{
			final XmlElement ce = XmlHelper.getChild(te, "a:clrScheme");
			if (ce != null)
			{
				Object o = null;
				// The scan stops at the first child that is not an XmlElement, including the end
				// of the children.
				for (int i = 0; (o = ce.getChildAt(i)) instanceof XmlElement; i++)
				{
					final XmlElement e = (XmlElement) o;

					// The a:sysClr lastClr value wins over a:srgbClr val. A child with neither
					// adds nothing, so colors positions can drift from child positions. Text that
					// is not valid hex throws NumberFormatException.
					String s = XmlHelper.findString(e, "a:sysClr", "lastClr");
					if (s == null)
						s = XmlHelper.findString(e, "a:srgbClr", "val");

					if (s != null)
						colors.add(Integer.parseInt(s, 16));
				}
			}
		}
	}

}
