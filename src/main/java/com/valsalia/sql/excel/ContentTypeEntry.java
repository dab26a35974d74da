/*
 * Wraps one XML element and takes its PartName and ContentType attributes, with the part name
 * serving as the NamedElement name.
 */
package com.valsalia.sql.excel;

import com.valsalia.xml.XmlElement;
import com.valsalia.xml.XmlHelper;

class ContentTypeEntry
  implements NamedElement
{
  XmlElement element;
  String partName;
  String contentType;
  
  public String getName()
  {
    return partName;
  }
  
  ContentTypeEntry(XmlElement element) {
    this.element = element;
    partName = XmlHelper.getAttribute(element, "PartName");
    contentType = XmlHelper.getAttribute(element, "ContentType");
  }
  
  public boolean equals(Object o) {
    // Also returns true when given the very XmlElement this entry wraps; otherwise two entries
    // match on both part name and content type.
    if ((this == o) || (element == o)) {
      return true;
    }
    if ((o instanceof ContentTypeEntry)) {
      ContentTypeEntry other = (ContentTypeEntry)o;
      return (this.partName.equals(other.partName)) && (this.contentType.equals(other.contentType));
    }
    return false;
  }
}
