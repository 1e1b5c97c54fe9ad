package com.meldetix.podpisuj.desktopapp.commons.cxsd.conversionrecordofelectronicdocumenttopaper;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for OriginalDocumentInfoCType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>{@code
 * <complexType name="OriginalDocumentInfoCType">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="OriginalDocumentName" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="OriginalDocumentType" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="OriginalDocumentFormat" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="ElectronicFingerprintValue" type="{http://www.w3.org/2001/XMLSchema}base64Binary"/>
 *         <element name="ElectronicFingerprintCalculationMethod" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OriginalDocumentInfoCType", propOrder = {
    "originalDocumentName",
    "originalDocumentType",
    "originalDocumentFormat",
    "electronicFingerprintValue",
    "electronicFingerprintCalculationMethod"
})
public class OriginalDocumentInfoCType {

    // Field access means JAXB reads and writes these fields directly, so the setters below are
    // never called during unmarshalling and can hold no checks. Each field name must stay listed
    // in propOrder, or building the JAXBContext fails; that list also fixes the element order on
    // output.
    @XmlElement(name = "OriginalDocumentName", required = true)
    protected String originalDocumentName;
    @XmlElement(name = "OriginalDocumentType", required = true)
    protected String originalDocumentType;
    @XmlElement(name = "OriginalDocumentFormat", required = true)
    protected String originalDocumentFormat;
    // Written as base64Binary: a 32-byte value, for example, becomes 44 characters (11 groups of 3
    // bytes, 4 characters each). The bytes are only meaningful together with
    // ElectronicFingerprintCalculationMethod.
    @XmlElement(name = "ElectronicFingerprintValue", required = true)
    protected byte[] electronicFingerprintValue;
    @XmlElement(name = "ElectronicFingerprintCalculationMethod", required = true)
    protected String electronicFingerprintCalculationMethod;

    /**
     * Gets the value of the originalDocumentName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getOriginalDocumentName() {
        return originalDocumentName;
    }

    /**
     * Sets the value of the originalDocumentName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setOriginalDocumentName(String value) {
        // required = true is not enforced here. Null is accepted and is only rejected when the
        // marshaller or unmarshaller validates against the schema.
        this.originalDocumentName = value;
    }

    /**
     * Gets the value of the originalDocumentType property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getOriginalDocumentType() {
        return originalDocumentType;
    }

    /**
     * Sets the value of the originalDocumentType property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setOriginalDocumentType(String value) {
        this.originalDocumentType = value;
    }

    /**
     * Gets the value of the originalDocumentFormat property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getOriginalDocumentFormat() {
        return originalDocumentFormat;
    }

    /**
     * Sets the value of the originalDocumentFormat property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setOriginalDocumentFormat(String value) {
        this.originalDocumentFormat = value;
    }

    /**
     * Gets the value of the electronicFingerprintValue property.
     * 
     * @return
     *     possible object is
     *     byte[]
     */
    public byte[] getElectronicFingerprintValue() {
        // Returns the stored array itself, not a copy, so changes made by the caller alter this
        // object.
        return electronicFingerprintValue;
    }

    /**
     * Sets the value of the electronicFingerprintValue property.
     * 
     * @param value
     *     allowed object is
     *     byte[]
     */
    public void setElectronicFingerprintValue(byte[] value) {
        // Keeps the caller's array reference; later writes to that array change what is
        // marshalled.
        this.electronicFingerprintValue = value;
    }

    /**
     * Gets the value of the electronicFingerprintCalculationMethod property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getElectronicFingerprintCalculationMethod() {
        return electronicFingerprintCalculationMethod;
    }

    /**
     * Sets the value of the electronicFingerprintCalculationMethod property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setElectronicFingerprintCalculationMethod(String value) {
        this.electronicFingerprintCalculationMethod = value;
    }

}
