/*
 * Groups XmlSignedReference entries, written as repeated xmlSignedReference elements. There is no
 * setter, so the getter creates the list on first use and returns that same list for callers to
 * fill directly.
 */
package com.meldetix.podpisuj.desktopapp.ades.sw602.cxsd;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "XmlSignedReferences", propOrder = {
        "xmlSignedReference"
})
public class XmlSignedReferences {

    protected List<XmlSignedReference> xmlSignedReference;

    public List<XmlSignedReference> getXmlSignedReference() {
        if (xmlSignedReference == null) {
            xmlSignedReference = new ArrayList<>();
        }
        return this.xmlSignedReference;
    }
}
