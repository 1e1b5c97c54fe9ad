/*
 * Binds the container's body: the XMLData element, followed by either the embedded schemas or the
 * referenced ones. The schema's choice is flattened into two nullable fields listed in propOrder.
 * The output is therefore XMLData, then whichever schema field is non-null. The setters do not
 * clear one another, so keeping only one of them set is up to the calling code.
 */
package com.meldetix.podpisuj.desktopapp.io.format.xdc;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for XMLDataContainerCType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>{@code
 * <complexType name="XMLDataContainerCType">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="XMLData" type="{http://data.gov.sk/def/container/xmldatacontainer+xml/1.1}XMLDataCType"/>
 *         <choice>
 *           <element name="UsedSchemasEmbedded" type="{http://data.gov.sk/def/container/xmldatacontainer+xml/1.1}UsedSchemasEmbeddedCType"/>
 *           <element name="UsedSchemasReferenced" type="{http://data.gov.sk/def/container/xmldatacontainer+xml/1.1}UsedSchemasReferencedCType"/>
 *         </choice>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }</pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "XMLDataContainerCType", propOrder = {
    "xmlData",
    "usedSchemasEmbedded",
    "usedSchemasReferenced"
})
public class XMLDataContainerCType {

    // Exactly one of the two schema elements is expected; the other stays null and is left out
    // when marshalling.
    @XmlElement(name = "XMLData", required = true)
    protected XMLDataCType xmlData;
    // Set when the schemas travel inside the container. See UsedSchemasEmbeddedCType.
    @XmlElement(name = "UsedSchemasEmbedded")
    protected UsedSchemasEmbeddedCType usedSchemasEmbedded;
    // Set when the schemas are referenced by URI and digest. It comes after the embedded slot in
    // propOrder, so if both were set, both elements would be written in that order.
    @XmlElement(name = "UsedSchemasReferenced")
    protected UsedSchemasReferencedCType usedSchemasReferenced;

    /**
     * Gets the value of the xmlData property.
     * 
     * @return
     *     possible object is
     *     {@link XMLDataCType }
     *     
     */
    public XMLDataCType getXMLData() {
        // Returns null on a freshly built object. Unlike XMLDataCType.getContent, nothing is
        // created lazily here.
        return xmlData;
    }

    /**
     * Sets the value of the xmlData property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLDataCType }
     *     
     */
    public void setXMLData(XMLDataCType value) {
        this.xmlData = value;
    }

    /**
     * Gets the value of the usedSchemasEmbedded property.
     * 
     * @return
     *     possible object is
     *     {@link UsedSchemasEmbeddedCType }
     *     
     */
    public UsedSchemasEmbeddedCType getUsedSchemasEmbedded() {
        return usedSchemasEmbedded;
    }

    /**
     * Sets the value of the usedSchemasEmbedded property.
     * 
     * @param value
     *     allowed object is
     *     {@link UsedSchemasEmbeddedCType }
     *     
     */
    public void setUsedSchemasEmbedded(UsedSchemasEmbeddedCType value) {
        // Leaves usedSchemasReferenced untouched. When switching from referenced to embedded
        // schemas, set that field to null as well.
        this.usedSchemasEmbedded = value;
    }

    /**
     * Gets the value of the usedSchemasReferenced property.
     * 
     * @return
     *     possible object is
     *     {@link UsedSchemasReferencedCType }
     *     
     */
    public UsedSchemasReferencedCType getUsedSchemasReferenced() {
        return usedSchemasReferenced;
    }

    /**
     * Sets the value of the usedSchemasReferenced property.
     * 
     * @param value
     *     allowed object is
     *     {@link UsedSchemasReferencedCType }
     *     
     */
    public void setUsedSchemasReferenced(UsedSchemasReferencedCType value) {
        // Leaves usedSchemasEmbedded untouched, so clear it separately when switching to
        // references.
        this.usedSchemasReferenced = value;
    }

}
