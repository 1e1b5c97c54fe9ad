/*
 * Groups XmlTransform entries, each written as a repeated xmlTransform element. There is no
 * setter, so callers add to the live list that the getter creates on first use.
 */
package com.meldetix.podpisuj.desktopapp.ades.sw602.cxsd;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Transforms", propOrder = {
        "xmlTransform"
})
public class Transforms {

    protected List<XmlTransform> xmlTransform;

    public List<XmlTransform> getXmlTransform() {
        if (xmlTransform == null) {
            xmlTransform = new ArrayList<>();
        }
        return this.xmlTransform;
    }
}
