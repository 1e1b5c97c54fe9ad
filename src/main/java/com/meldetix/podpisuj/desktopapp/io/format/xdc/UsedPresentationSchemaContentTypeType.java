/*
 * JAXB enum for the presentation schema content type, which the schema restricts to the single
 * XSLT media type. XmlEnumValue maps the constant to and from its XML text, and value returns the
 * same text for code that needs it as a string.
 */
package com.meldetix.podpisuj.desktopapp.io.format.xdc;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for UsedPresentationSchemaContentTypeType.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <pre>{@code
 * <simpleType name="UsedPresentationSchemaContentTypeType">
 *   <restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     <enumeration value="application/xslt+xml"/>
 *   </restriction>
 * </simpleType>
 * }</pre>
 * 
 */
@XmlType(name = "UsedPresentationSchemaContentTypeType")
@XmlEnum
public enum UsedPresentationSchemaContentTypeType {

    /**
     * This is the only mapped text, so any other attribute text matches no constant.
     */
    @XmlEnumValue("application/xslt+xml")
    APPLICATION_XSLT_XML("application/xslt+xml");
    /**
     * The field holds the same string as the XmlEnumValue text, so value() and the XML form agree.
     */
    private final String value;

    UsedPresentationSchemaContentTypeType(String v) {
        value = v;
    }

    /**
     * Gets the value associated to the enum constant.
     * 
     * @return
     *     The value linked to the enum.
     */
    public String value() {
        return value;
    }

}
