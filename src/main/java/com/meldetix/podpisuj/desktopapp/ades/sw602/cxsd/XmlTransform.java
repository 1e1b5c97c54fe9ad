/*
 * Pairs a required algorithm string with a list of XPath strings for one transform. The algorithm
 * goes through a plain setter, while the xpath list is created on first use by its getter and
 * filled in place, each entry becoming a repeated xpath element.
 */
package com.meldetix.podpisuj.desktopapp.ades.sw602.cxsd;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "XmlTransform", propOrder = {
        "algorithm",
        "xpath"
})
public class XmlTransform {

    @XmlElement(required = true)
    protected String algorithm;
    protected List<String> xpath;

    public String getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(String value) {
        this.algorithm = value;
    }

    public List<String> getXpath() {
        if (xpath == null) {
            xpath = new ArrayList<>();
        }
        return this.xpath;
    }
}
