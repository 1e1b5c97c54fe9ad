/*
 * Binds the element that carries the schemas inside the container itself. It holds a required
 * embedded XSD, then an optional embedded presentation schema, and propOrder writes them in that
 * order. With field access, JAXB reads and writes the two fields directly, so the accessors only
 * serve the program's own code.
 */
package com.meldetix.podpisuj.desktopapp.io.format.xdc;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for UsedSchemasEmbeddedCType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>{@code
 * <complexType name="UsedSchemasEmbeddedCType">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="UsedXSDEmbedded" type="{http://data.gov.sk/def/container/xmldatacontainer+xml/1.1}UsedXSDEmbeddedCType"/>
 *         <element name="UsedPresentationSchemaEmbedded" type="{http://data.gov.sk/def/container/xmldatacontainer+xml/1.1}UsedPresentationSchemaEmbeddedCType" minOccurs="0"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }</pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UsedSchemasEmbeddedCType", propOrder = {
    "usedXSDEmbedded",
    "usedPresentationSchemaEmbedded"
})
public class UsedSchemasEmbeddedCType {

    // Written first, as UsedXSDEmbedded. required = true only marks the element as mandatory in
    // schemas made from these classes. Without schema validation on the marshaller, a null value
    // is still just left out.
    @XmlElement(name = "UsedXSDEmbedded", required = true)
    protected UsedXSDEmbeddedCType usedXSDEmbedded;
    // Optional and written after the XSD. When null it is omitted, which matches minOccurs 0.
    @XmlElement(name = "UsedPresentationSchemaEmbedded")
    protected UsedPresentationSchemaEmbeddedCType usedPresentationSchemaEmbedded;

    /**
     * Sets the value of the usedXSDEmbedded property.
     * 
     * @param value
     *     allowed object is
     *     {@link UsedXSDEmbeddedCType }
     *     
     */
    public void setUsedXSDEmbedded(UsedXSDEmbeddedCType value) {
        // Stores the reference as given, with no copy and no null check. Later changes to the
        // passed object show up in what gets marshalled.
        this.usedXSDEmbedded = value;
    }

    /**
     * Gets the value of the usedPresentationSchemaEmbedded property.
     * 
     * @return
     *     possible object is
     *     {@link UsedPresentationSchemaEmbeddedCType }
     *     
     */
    public UsedPresentationSchemaEmbeddedCType getUsedPresentationSchemaEmbedded() {
        return usedPresentationSchemaEmbedded;
    }

    /**
     * Sets the value of the usedPresentationSchemaEmbedded property.
     * 
     * @param value
     *     allowed object is
     *     {@link UsedPresentationSchemaEmbeddedCType }
     *     
     */
    public void setUsedPresentationSchemaEmbedded(UsedPresentationSchemaEmbeddedCType value) {
        this.usedPresentationSchemaEmbedded = value;
    }

}
