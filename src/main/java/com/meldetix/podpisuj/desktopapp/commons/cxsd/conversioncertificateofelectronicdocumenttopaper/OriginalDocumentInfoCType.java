package com.meldetix.podpisuj.desktopapp.commons.cxsd.conversioncertificateofelectronicdocumenttopaper;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Údaje o elektronickom origináli konvertovaného dokumentu.
 * 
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
 *         <element name="OriginalDocumentFormat" type="{http://schemas.gov.sk/form/50349287.ConversionCertificateOfElectronicDocumentToPaper/1.2}CodelistDataElementCType"/>
 *         <element name="OriginalDocumentFormatOther" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         <element name="ElectronicFingerprintValue" type="{http://www.w3.org/2001/XMLSchema}base64Binary"/>
 *         <element name="ElectronicFingerprintCalculationMethod" type="{http://schemas.gov.sk/form/50349287.ConversionCertificateOfElectronicDocumentToPaper/1.2}CodelistDataElementCType"/>
 *         <element name="ElectronicFingerprintCalculationMethodOther" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }</pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OriginalDocumentInfoCType", propOrder = {
    "originalDocumentName",
    "originalDocumentFormat",
    "originalDocumentFormatOther",
    "electronicFingerprintValue",
    "electronicFingerprintCalculationMethod",
    "electronicFingerprintCalculationMethodOther"
})
public class OriginalDocumentInfoCType {

    // The required flag only affects schema generation and validation. Without validation, a null
    // name is left out of the output instead of causing an error.
    @XmlElement(name = "OriginalDocumentName", required = true)
    protected String originalDocumentName;
    @XmlElement(name = "OriginalDocumentFormat", required = true)
    protected CodelistDataElementCType originalDocumentFormat;
    // Each optional Other string follows the codelist element it belongs with, as fixed by
    // propOrder. Reordering propOrder changes the element order and breaks the schema sequence.
    @XmlElement(name = "OriginalDocumentFormatOther")
    protected String originalDocumentFormatOther;
    // JAXB writes byte[] as base64 text for xs:base64Binary and decodes it on unmarshalling. For
    // example, the bytes 0x01 0x02 0x03 are written as "AQID".
    @XmlElement(name = "ElectronicFingerprintValue", required = true)
    protected byte[] electronicFingerprintValue;
    @XmlElement(name = "ElectronicFingerprintCalculationMethod", required = true)
    protected CodelistDataElementCType electronicFingerprintCalculationMethod;
    @XmlElement(name = "ElectronicFingerprintCalculationMethodOther")
    protected String electronicFingerprintCalculationMethodOther;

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
        this.originalDocumentName = value;
    }

    /**
     * Gets the value of the originalDocumentFormat property.
     * 
     * @return
     *     possible object is
     *     {@link CodelistDataElementCType }
     *     
     */
    public CodelistDataElementCType getOriginalDocumentFormat() {
        return originalDocumentFormat;
    }

    /**
     * Sets the value of the originalDocumentFormat property.
     * 
     * @param value
     *     allowed object is
     *     {@link CodelistDataElementCType }
     *     
     */
    public void setOriginalDocumentFormat(CodelistDataElementCType value) {
        this.originalDocumentFormat = value;
    }

    /**
     * Gets the value of the originalDocumentFormatOther property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getOriginalDocumentFormatOther() {
        return originalDocumentFormatOther;
    }

    /**
     * Sets the value of the originalDocumentFormatOther property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setOriginalDocumentFormatOther(String value) {
        this.originalDocumentFormatOther = value;
    }

    /**
     * Gets the value of the electronicFingerprintValue property.
     * 
     * @return
     *     possible object is
     *     byte[]
     */
    public byte[] getElectronicFingerprintValue() {
        // The stored array is returned as is, so changes the caller makes to it alter this
        // object's value.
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
        // The caller's array reference is kept, so later changes to that array show up in the
        // marshalled output.
        this.electronicFingerprintValue = value;
    }

    /**
     * Gets the value of the electronicFingerprintCalculationMethod property.
     * 
     * @return
     *     possible object is
     *     {@link CodelistDataElementCType }
     *     
     */
    public CodelistDataElementCType getElectronicFingerprintCalculationMethod() {
        return electronicFingerprintCalculationMethod;
    }

    /**
     * Sets the value of the electronicFingerprintCalculationMethod property.
     * 
     * @param value
     *     allowed object is
     *     {@link CodelistDataElementCType }
     *     
     */
    public void setElectronicFingerprintCalculationMethod(CodelistDataElementCType value) {
        this.electronicFingerprintCalculationMethod = value;
    }

    /**
     * Gets the value of the electronicFingerprintCalculationMethodOther property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getElectronicFingerprintCalculationMethodOther() {
        return electronicFingerprintCalculationMethodOther;
    }

    /**
     * Sets the value of the electronicFingerprintCalculationMethodOther property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setElectronicFingerprintCalculationMethodOther(String value) {
        this.electronicFingerprintCalculationMethodOther = value;
    }

}
