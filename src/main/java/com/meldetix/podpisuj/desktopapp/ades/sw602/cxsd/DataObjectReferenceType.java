package com.meldetix.podpisuj.desktopapp.ades.sw602.cxsd;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for DataObjectReferenceType complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DataObjectReferenceType", propOrder = {
    "digestMethodAlgorithm",
    "digestValue"
})
public class DataObjectReferenceType {

    // Both digest elements are optional and read as null when absent.
    protected String digestMethodAlgorithm;
    protected String digestValue;
    // uri is an XML attribute, not a child element, so it is not listed in propOrder. The schema
    // marks it required.
    @XmlAttribute(name = "uri", required = true)
    protected String uri;

    /**
     * Gets the value of the digestMethodAlgorithm property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDigestMethodAlgorithm() {
        return digestMethodAlgorithm;
    }

    /**
     * Sets the value of the digestMethodAlgorithm property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDigestMethodAlgorithm(String value) {
        this.digestMethodAlgorithm = value;
    }

    /**
     * Gets the value of the digestValue property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDigestValue() {
        return digestValue;
    }

    /**
     * Sets the value of the digestValue property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDigestValue(String value) {
        this.digestValue = value;
    }

    /**
     * Gets the value of the uri property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getUri() {
        // Null only if the attribute was missing and no schema check ran.
        return uri;
    }

    /**
     * Sets the value of the uri property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setUri(String value) {
        this.uri = value;
    }

}
