package com.meldetix.podpisuj.desktopapp.commons.cxsd.smartcardlist;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.XmlValue;

/**
 * <p>Java class for LanguageSpecificURI complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>{@code
 * <complexType name="LanguageSpecificURI">
 *   <simpleContent>
 *     <extension base="<http://www.w3.org/2001/XMLSchema>anyURI">
 *       <attribute name="Language" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       <attribute name="Title" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     </extension>
 *   </simpleContent>
 * </complexType>
 * }</pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LanguageSpecificURI", propOrder = {
        "value",
})
@XmlSeeAlso({
        // Listing the Page subclass makes it known to any JAXBContext built from this class, even
        // one that never names Page directly.
        SmartCard.DriverPages.Page.class
})
public class LanguageSpecificURI {

    // With XmlValue the URI becomes the element's text content, so this class and its subclasses
    // cannot also declare child elements. The value is kept as a String and is not parsed or
    // checked as a URI.
    @XmlValue
    @XmlSchemaType(name = "anyURI")
    protected String value;
    // Language and Title are required attributes. A null one is left out on output rather than
    // rejected.
    @XmlAttribute(name = "Language", required = true)
    protected String language;
    @XmlAttribute(name = "Title", required = true)
    protected String title;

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
     * Gets the value of the language property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getLanguage() {
        return language;
    }

    /**
     * Sets the value of the language property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setLanguage(String value) {
        this.language = value;
    }

    /**
     * Gets the value of the title property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getTitle() {
        return title;
    }

    /**
     * Sets the value of the title property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setTitle(String value) {
        this.title = value;
    }

}
