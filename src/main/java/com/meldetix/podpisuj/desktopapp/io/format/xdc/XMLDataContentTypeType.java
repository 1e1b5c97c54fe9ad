/*
 * Enum for the ContentType attribute of XMLData, with exactly one allowed value. @XmlEnumValue
 * makes JAXB write and match the media-type string instead of the constant's name.
 */
package com.meldetix.podpisuj.desktopapp.io.format.xdc;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for XMLDataContentTypeType.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <pre>{@code
 * <simpleType name="XMLDataContentTypeType">
 *   <restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     <enumeration value="application/xml; charset=UTF-8"/>
 *   </restriction>
 * </simpleType>
 * }</pre>
 * 
 */
@XmlType(name = "XMLDataContentTypeType")
@XmlEnum
public enum XMLDataContentTypeType {

    @XmlEnumValue("application/xml; charset=UTF-8")
    APPLICATION_XML_CHARSET_UTF_8("application/xml; charset=UTF-8");
    private final String value;

    XMLDataContentTypeType(String v) {
        value = v;
    }

    /**
     * Gets the value associated to the enum constant.
     * 
     * @return
     *     The value linked to the enum.
     */
    public String value() {
        // Returns the same string as the @XmlEnumValue, for code that needs the media type outside
        // JAXB.
        return value;
    }

}
