/*
 * Builds font attributes from an XML font element, starting from defaults of size 11, name
 * Calibri, family 2 and no styling, which stay as they are when the element is null. Color is
 * resolved against the given theme tables, and vertical alignment and underline are stored as
 * positions in FontConstants name arrays. Equality compares size, color, bold, italic, strike,
 * alignment, underline and name, but not family, charset or scheme.
 */
package com.valsalia.sql.excel;

import com.valsalia.global.ByteUtils;
import com.valsalia.xml.XmlElement;
import com.valsalia.xml.XmlHelper;

class FontInfo
{
  double size = 11.0D;
  boolean bold;
  boolean italic;
  boolean strike;
  short colorIndex = 0;
  String name = "Calibri";
  int verticalAlign = 0;
  int underline = 0;
  byte family = 2;
  int charset = 0;
  String scheme;
  
  FontInfo(XmlElement element, FontTable[] themes)
  {
    if (element != null) {
      String s = XmlHelper.findString(element, "sz", "val");
      // Only size and name keep their defaults when their child is missing; the other fields take
      // whatever the helper returns for an absent child.
      if (s != null)
        size = Double.parseDouble(s);
      this.bold = XmlHelper.getBoolean(element, "b", "val");
      this.italic = XmlHelper.getBoolean(element, "i", "val");
      this.strike = XmlHelper.getBoolean(element, "strike", "val");
      
      this.colorIndex = XlsxElements.getColorIndex(element, themes);
      s = XmlHelper.findString(element, "name", "val");
      if (s != null)
        this.name = s;
      String align = XmlHelper.findString(element, "vertAlign", "val");
      if (align != null) {
        // Stored as the position of the name in the array; a name that is not listed takes
        // whatever ByteUtils.indexOf returns for no match.
        this.verticalAlign = ByteUtils.indexOf(FontConstants.ESCAPEMENT_NAMES, align);
      }
      String u = XmlHelper.findString(element, "u", "val");
      if (u != null) {
        this.underline = ByteUtils.indexOf(FontConstants.UNDERLINE_NAMES, u);
      }
      // Narrowed to a byte, so only the low 8 bits of the value are kept.
      this.family = ((byte)XmlHelper.getIntAt(element, "family", "val"));
      this.charset = XmlHelper.getIntAt(element, "charset", "val");
      this.scheme = XmlHelper.findString(element, "scheme", "val");
    }
  }
  
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof FontInfo)) {
      return false;
    }
    FontInfo that = (FontInfo)obj;
    return (this.size == that.size) && (this.colorIndex == that.colorIndex) && (this.bold == that.bold) && (this.verticalAlign == that.verticalAlign) && (this.underline == that.underline) && 
      (this.italic == that.italic) && (this.strike == that.strike) && (this.name.equals(that.name));
  }
}
