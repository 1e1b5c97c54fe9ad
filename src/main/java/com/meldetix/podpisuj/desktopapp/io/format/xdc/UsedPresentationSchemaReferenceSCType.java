/*
 * JAXB binding for a presentation schema that the container references by URI instead of embedding
 * it. The element text holds the URI. The attributes carry the content type, an optional
 * description, an optional transform algorithm, and the digest method and value that pin the
 * referenced content. Setters store what they receive without checks, so the caller must fill in
 * the three required attributes for the output to meet the schema.
 */
package com.meldetix.podpisuj.desktopapp.io.format.xdc;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.XmlValue;

/**
 * <p>Java class for UsedPresentationSchemaReferenceSCType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>{@code
 * <complexType name="UsedPresentationSchemaReferenceSCType">
 *   <simpleContent>
 *     <extension base="<http://www.w3.org/2001/XMLSchema>anyURI">
 *       <attribute name="ContentType" use="required" type="{http://data.gov.sk/def/container/xmldatacontainer+xml/1.1}UsedPresentationSchemaContentTypeType" />
 *       <attribute name="MediaDestinationTypeDescription" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       <attribute name="TransformAlgorithm" type="{http://www.w3.org/2001/XMLSchema}anyURI" />
 *       <attribute name="DigestMethod" use="required" type="{http://www.w3.org/2001/XMLSchema}anyURI" />
 *       <attribute name="DigestValue" use="required" type="{http://www.w3.org/2001/XMLSchema}base64Binary" />
 *     </extension>
 *   </simpleContent>
 * </complexType>
 * }</pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UsedPresentationSchemaReferenceSCType", propOrder = {
    "value"
})
public class UsedPresentationSchemaReferenceSCType {

    // The text content is the URI of the referenced schema. The digest attributes describe how
    // its canonical form was hashed; DigestValue is written as base64.
    @XmlValue
    @XmlSchemaType(name = "anyURI")
    protected String value;
    // Optional URI of the transform applied before hashing. A null value leaves the attribute out.
    @XmlAttribute(name = "TransformAlgorithm")
    @XmlSchemaType(name = "anyURI")
    protected String transformAlgorithm;
    // URI naming the algorithm that produced digestValue. The two attributes describe one hash, so
    // they must be set together.
    @XmlAttribute(name = "DigestMethod", required = true)
    @XmlSchemaType(name = "anyURI")
    protected String digestMethod;
    // The array is stored as given and not copied, so changing it after setDigestValue changes
    // what is marshalled. For example, 32 bytes become 44 base64 characters.
    @XmlAttribute(name = "DigestValue", required = true)
    protected byte[] digestValue;
    // Only APPLICATION_XSLT_XML exists, so any non-null value is that constant.
    @XmlAttribute(name = "ContentType", required = true)
    protected UsedPresentationSchemaContentTypeType contentType;
    @XmlAttribute(name = "MediaDestinationTypeDescription")
    protected String mediaDestinationTypeDescription;

    /**
     * Sets the value of the value property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setValue(String value) {
        // The URI is not checked here. The anyURI annotation only sets the schema type that JAXB
        // reports.
        this.value = value;
    }

    /**
     * Gets the value of the transformAlgorithm property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTransformAlgorithm() {
        return transformAlgorithm;
    }

    /**
     * Sets the value of the transformAlgorithm property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTransformAlgorithm(String value) {
        this.transformAlgorithm = value;
    }

    /**
     * Gets the value of the digestMethod property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDigestMethod() {
        return digestMethod;
    }

    /**
     * Sets the value of the digestMethod property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDigestMethod(String value) {
        this.digestMethod = value;
    }

    /**
     * Gets the value of the digestValue property.
     * 
     * @return
     *     possible object is
     *     byte[]
     *     
     */
    public byte[] getDigestValue() {
        // Returns the stored array itself, so the caller shares it with this object.
        return digestValue;
    }

    /**
     * Sets the value of the digestValue property.
     * 
     * @param value
     *     allowed object is
     *     byte[]
     *     
     */
    public void setDigestValue(byte[] value) {
        this.digestValue = value;
    }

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
