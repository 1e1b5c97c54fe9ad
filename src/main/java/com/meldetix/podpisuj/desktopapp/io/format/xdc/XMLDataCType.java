/*
 * Binds the XMLData element, which wraps an untyped XML payload plus three attributes. Mixed
 * any-element content lets the payload be any XML without a bound class. The program reads or adds
 * its nodes through the list that getContent returns, since there is no setter for it. ContentType
 * is bound to the single-constant enum XMLDataContentTypeType, so code can only set the one media
 * type that enum lists. Identifier and Version are optional plain strings.
 */
package com.meldetix.podpisuj.desktopapp.io.format.xdc;

import java.util.ArrayList;
import java.util.List;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAnyElement;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlMixed;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for XMLDataCType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>{@code
 * <complexType name="XMLDataCType">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <any processContents="skip"/>
 *       </sequence>
 *       <attribute name="ContentType" use="required" type="{http://data.gov.sk/def/container/xmldatacontainer+xml/1.1}XMLDataContentTypeType" />
 *       <attribute name="Identifier" type="{http://www.w3.org/2001/XMLSchema}anyURI" />
 *       <attribute name="Version" type="{http://www.w3.org/2001/XMLSchema}token" />
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }</pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "XMLDataCType", propOrder = {
    "content"
})
public class XMLDataCType {

    // The data is kept as DOM: each child element becomes an org.w3c.dom.Element and the text
    // around it, such as indentation, becomes a String.
    @XmlMixed
    @XmlAnyElement
    protected List<Object> content;
    // Written as the enum's @XmlEnumValue string, not as the constant's Java name.
    @XmlAttribute(name = "ContentType", required = true)
    protected XMLDataContentTypeType contentType;
    // Optional. A null value drops the attribute from the output.
    @XmlAttribute(name = "Identifier")
    @XmlSchemaType(name = "anyURI")
    protected String identifier;
    // Held as a plain String with no adapter, so whitespace is kept exactly as it was set or read.
    @XmlAttribute(name = "Version")
    protected String version;

    /**
     * Gets the value of the content property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * 
     * <p>Objects of the following type(s) are allowed in the list
     * {@link org.w3c.dom.Element }
     * {@link String }
     * 
     * @return
     *     The value of the content property.
     */
    public List<Object> getContent() {
        // Because the list is created lazily, this getter never returns null. Even an object never
        // given content holds an empty list after the first call.
        if (content == null) {
            content = new ArrayList<>();
        }
        // Returns the live list. Adding Element nodes to it is the only way to put payload into
        // XMLData.
        return this.content;
    }

    /**
     * Gets the value of the contentType property.
     * 
     * @return
     *     possible object is
     *     {@link XMLDataContentTypeType }
     *     
     */
    public XMLDataContentTypeType getContentType() {
        // Null until set or unmarshalled, even though the attribute is required.
        return contentType;
    }

    /**
     * Sets the value of the contentType property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLDataContentTypeType }
     *     
     */
    public void setContentType(XMLDataContentTypeType value) {
        this.contentType = value;
    }

    /**
     * Gets the value of the identifier property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getIdentifier() {
        return identifier;
    }

    /**
     * Sets the value of the identifier property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setIdentifier(String value) {
        this.identifier = value;
    }

    /**
     * Gets the value of the version property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getVersion() {
        return version;
    }

    /**
     * Sets the value of the version property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setVersion(String value) {
        this.version = value;
    }

}
