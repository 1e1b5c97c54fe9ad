package com.meldetix.podpisuj.desktopapp.commons.cxsd.smartcardlist;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.XmlValue;

/**
 * <p>Java class for PlatformSpecificText complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>{@code
 * <complexType name="PlatformSpecificText">
 *   <simpleContent>
 *     <extension base="<http://www.w3.org/2001/XMLSchema>string">
 *       <attribute name="PlatformTriplet" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     </extension>
 *   </simpleContent>
 * </complexType>
 * }</pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PlatformSpecificText", propOrder = {
        "value",
})
@XmlSeeAlso({
        // Listing Path makes the subclass known to any JAXBContext built from this class.
        SmartCard.PKCS11LibraryPaths.Path.class
})
public class PlatformSpecificText {

    // The text content holds the value as an unchecked String. Path extends this class, so
    // changing it changes every PKCS11LibraryPaths entry.
    @XmlValue
    protected String value;
    // A required attribute whose format this class does not check. A null one is just left out
    // when marshalling.
    @XmlAttribute(name = "PlatformTriplet", required = true)
    protected String platformTriplet;

    /**
     * Gets the value of the value property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getValue() {
        return value;
    }

    /**
     * Sets the value of the value property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Gets the value of the platformTriplet property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getPlatformTriplet() {
        return platformTriplet;
    }

    /**
     * Sets the value of the platformTriplet property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setPlatformTriplet(String value) {
        this.platformTriplet = value;
    }

}
