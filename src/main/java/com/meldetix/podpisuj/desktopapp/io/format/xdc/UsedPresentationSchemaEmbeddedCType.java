/*
 * JAXB binding for a presentation schema embedded inline in the container. It holds one arbitrary
 * child element as DOM, a required content type and an optional description. Field access maps any
 * to the child element and the two attributes to their fields, and only the attributes have
 * accessors. The schema declares the child with processContents skip, so its content is not
 * checked against any schema.
 */
package com.meldetix.podpisuj.desktopapp.io.format.xdc;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAnyElement;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

import org.w3c.dom.Element;

/**
 * <p>Java class for UsedPresentationSchemaEmbeddedCType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>{@code
 * <complexType name="UsedPresentationSchemaEmbeddedCType">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <any processContents="skip"/>
 *       </sequence>
 *       <attribute name="ContentType" use="required" type="{http://data.gov.sk/def/container/xmldatacontainer+xml/1.1}UsedPresentationSchemaContentTypeType" />
 *       <attribute name="MediaDestinationTypeDescription" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }</pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UsedPresentationSchemaEmbeddedCType", propOrder = {
    "any"
})
public class UsedPresentationSchemaEmbeddedCType {

    // The embedded XSLT is kept as DOM. It is appended to the marshalled document by the caller
    // rather than set here.
    @XmlAnyElement
    protected Element any;
    // Because the enum has a single constant, this field is either APPLICATION_XSLT_XML or null. A
    // null value drops the attribute when marshalling.
    @XmlAttribute(name = "ContentType", required = true)
    protected UsedPresentationSchemaContentTypeType contentType;
    // Optional free text. A null value leaves the attribute out.
    @XmlAttribute(name = "MediaDestinationTypeDescription")
    protected String mediaDestinationTypeDescription;

    /**
     * Gets the value of the contentType property.
     * 
     * @return
     *     possible object is
     *     {@link UsedPresentationSchemaContentTypeType }
     *     
     */
    public UsedPresentationSchemaContentTypeType getContentType() {
        return contentType;
    }

    /**
     * Sets the value of the contentType property.
     * 
     * @param value
     *     allowed object is
     *     {@link UsedPresentationSchemaContentTypeType }
     *     
     */
    public void setContentType(UsedPresentationSchemaContentTypeType value) {
        this.contentType = value;
    }

    /**
     * Gets the value of the mediaDestinationTypeDescription property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getMediaDestinationTypeDescription() {
        return mediaDestinationTypeDescription;
    }

    /**
     * Sets the value of the mediaDestinationTypeDescription property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setMediaDestinationTypeDescription(String value) {
        this.mediaDestinationTypeDescription = value;
    }

}
