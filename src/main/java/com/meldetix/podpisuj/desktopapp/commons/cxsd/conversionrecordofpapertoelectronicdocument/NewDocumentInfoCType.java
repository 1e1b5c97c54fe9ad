package com.meldetix.podpisuj.desktopapp.commons.cxsd.conversionrecordofpapertoelectronicdocument;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for NewDocumentInfoCType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>{@code
 * <complexType name="NewDocumentInfoCType">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="NewDocumentName" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="NewDocumentFormat" type="{http://www.w3.org/2001/XMLSchema}string"/>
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
@XmlType(name = "NewDocumentInfoCType", propOrder = {
    "newDocumentName",
    "newDocumentFormat",
    "electronicFingerprintValue",
    "electronicFingerprintCalculationMethod"
})
public class NewDocumentInfoCType {

    // Unlike OriginalDocumentInfoCType in the other conversion package, this type has no document
    // type element: only name, format, fingerprint value and calculation method, in that order.
    // Field access means JAXB bypasses the setters.
    @XmlElement(name = "NewDocumentName", required = true)
    protected String newDocumentName;
    @XmlElement(name = "NewDocumentFormat", required = true)
    protected String newDocumentFormat;
    // Marshalled as base64Binary: a 64-byte value, for example, becomes 88 characters (ceil(64/3)
    // = 22 groups of 4). Interpreting the bytes requires ElectronicFingerprintCalculationMethod.
    @XmlElement(name = "ElectronicFingerprintValue", required = true)
    protected byte[] electronicFingerprintValue;
    @XmlElement(name = "ElectronicFingerprintCalculationMethod", required = true)
    protected String electronicFingerprintCalculationMethod;

    /**
     * Gets the value of the newDocumentName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getNewDocumentName() {
        return newDocumentName;
    }

    /**
     * Sets the value of the newDocumentName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setNewDocumentName(String value) {
        this.newDocumentName = value;
    }

    /**
     * Gets the value of the newDocumentFormat property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getNewDocumentFormat() {
        return newDocumentFormat;
    }

    /**
     * Sets the value of the newDocumentFormat property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setNewDocumentFormat(String value) {
        this.newDocumentFormat = value;
    }

    /**
     * Gets the value of the electronicFingerprintValue property.
     * 
     * @return
     *     possible object is
     *     byte[]
     */
    public byte[] getElectronicFingerprintValue() {
        // Returns the stored array, not a copy; writing into it changes this object.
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
        // Keeps the caller's array. An empty array is stored as is and marshals to an empty
        // element.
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
        // The method string is not checked against the value's length or content.
        this.electronicFingerprintCalculationMethod = value;
    }

}
