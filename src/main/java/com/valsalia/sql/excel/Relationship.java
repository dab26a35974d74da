/*
 * Wraps one package relationship XML element, keeping its Id, Type and Target attributes. The
 * target URI serves as its name for lookups by name.
 */
package com.valsalia.sql.excel;

import com.valsalia.xml.XmlElement;
import com.valsalia.xml.XmlHelper;

class Relationship implements NamedElement {
    XmlElement node;
    String relationshipId;
    String relationshipType;
    String targetUri;
    /**
     * Lookups by name therefore match on the target, not the Id.
     */
    public String getName() {
        return targetUri;
    }
    Relationship(XmlElement node){
        this.node = node;
        relationshipId = XmlHelper.getAttribute(node, "Id");
        relationshipType = XmlHelper.getAttribute(node, "Type");
        targetUri = XmlHelper.getAttribute(node, "Target");
    }
}
