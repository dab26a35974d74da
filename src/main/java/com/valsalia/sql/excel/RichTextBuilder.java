package com.valsalia.sql.excel;

/**
 * Joins the text of every t child of a shared-string item. Run properties (rPr) are skipped, and
 * themes is never consulted.
 */
class RichTextBuilder {
	String text;

	RichTextBuilder(com.valsalia.xml.XmlElement si, FontTable[] themes) {
		StringBuffer sb = new StringBuffer();
		int i = 0;
		while (true) {
			Object obj = si.getChildAt(i++);
			// Stops at the first child that is not an XmlElement.
			if (!(obj instanceof com.valsalia.xml.XmlElement)) {
				break;
			}
			com.valsalia.xml.XmlElement child = (com.valsalia.xml.XmlElement) obj;
			String name = child.getName();
			if (!"rPr".equals(name)) {
				if ("t".equals(name)) {
					sb.append((String) child.getValue());
				}
			}
		}
		text = sb.toString();
	}
}
