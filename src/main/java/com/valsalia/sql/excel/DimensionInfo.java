/*
 * Takes the end cell of an element's "ref" range, meaning the part after ':' or the whole value,
 * and stores its row and a column value. Both stay zero when the attribute is missing or contains
 * no digits.
 */
package com.valsalia.sql.excel;

import com.valsalia.xml.XmlElement;
import com.valsalia.xml.XmlHelper;

class DimensionInfo
{
	protected int lastRow;
	protected int lastColumn;

	protected XmlElement element;

	DimensionInfo(final XmlElement source)
	{
		if (source != null)
		{
			this.element = source;
			String s = XmlHelper.getAttribute(source, "ref");
			if (s != null)
			{
				final int po = s.indexOf(':');
				if (po > 0)
					s = s.substring(po + 1);

				final int cp = XlsxElements.findDigitStart(s);
				if (cp >= 0)
				{
					// Adds one to the parsed letters. For example, "A1:C5" gives lastColumn =
					// parseColumnLetters("C") + 1 and lastRow = 5.
					lastColumn = CellReferenceUtil.parseColumnLetters(s.substring(0, cp)) + 1;
					lastRow = Integer.parseInt(s.substring(cp));
				}
			}
		}
	}
}
