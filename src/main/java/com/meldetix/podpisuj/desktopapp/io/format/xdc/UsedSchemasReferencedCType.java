/*
 * Binds the schema element of a container whose schemas are pointed to rather than embedded. It
 * holds a required XSD reference, a UsedXSDReferenceSCType that pairs a URI with digest
 * attributes, and then an optional presentation-schema reference. Field access binds the two
 * fields directly, and propOrder fixes the output order.
 */
package com.meldetix.podpisuj.desktopapp.io.format.xdc;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for UsedSchemasReferencedCType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>{@code
 * <complexType name="UsedSchemasReferencedCType">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="UsedXSDReference" type="{http://data.gov.sk/def/container/xmldatacontainer+xml/1.1}UsedXSDReferenceSCType"/>
 *         <element name="UsedPresentationSchemaReference" type="{http://data.gov.sk/def/container/xmldatacontainer+xml/1.1}UsedPresentationSchemaReferenceSCType" minOccurs="0"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }</pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UsedSchemasReferencedCType", propOrder = {
    "usedXSDReference",
    "usedPresentationSchemaReference"
})
public class UsedSchemasReferencedCType {

    // Marshalled first. required = true marks the element as mandatory in the schema, but
    // marshalling without validation does not reject a null value; it simply omits the element.
    @XmlElement(name = "UsedXSDReference", required = true)
    protected UsedXSDReferenceSCType usedXSDReference;
    // May stay null, and is then left out, in line with minOccurs 0.
    @XmlElement(name = "UsedPresentationSchemaReference")
    protected UsedPresentationSchemaReferenceSCType usedPresentationSchemaReference;

    /**
     * Gets the value of the usedXSDReference property.
     * 
     * @return
     *     possible object is
     *     {@link UsedXSDReferenceSCType }
     *     
     */
    public UsedXSDReferenceSCType getUsedXSDReference() {
        // Returns the stored object itself, so edits made through it change what is marshalled.
        return usedXSDReference;
    }

    /**
     * Sets the value of the usedXSDReference property.
     * 
     * @param value
     *     allowed object is
     *     {@link UsedXSDReferenceSCType }
     *     
     */
    public void setUsedXSDReference(UsedXSDReferenceSCType value) {
        // Assigns without copying and without a null check.
        this.usedXSDReference = value;
    }

    /**
     * Gets the value of the usedPresentationSchemaReference property.
     * 
     * @return
     *     possible object is
     *     {@link UsedPresentationSchemaReferenceSCType }
     *     
     */
    public UsedPresentationSchemaReferenceSCType getUsedPresentationSchemaReference() {
        // Null when the container names no presentation schema, so callers must check before use.
        return usedPresentationSchemaReference;
    }

    /**
     * Sets the value of the usedPresentationSchemaReference property.
     * 
     * @param value
     *     allowed object is
     *     {@link UsedPresentationSchemaReferenceSCType }
     *     
     */
    public void setUsedPresentationSchemaReference(UsedPresentationSchemaReferenceSCType value) {
        // Passing null removes the element from the next marshalled output.
        this.usedPresentationSchemaReference = value;
    }

}
