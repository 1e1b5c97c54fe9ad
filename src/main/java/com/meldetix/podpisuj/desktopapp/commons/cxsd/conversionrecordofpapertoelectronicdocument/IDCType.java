package com.meldetix.podpisuj.desktopapp.commons.cxsd.conversionrecordofpapertoelectronicdocument;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for IDCType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>{@code
 * <complexType name="IDCType">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="IdentifierType" type="{https://data.gov.sk/id/egov/eform/50349287.ConversionRecordOfPaperToElectronicDocument.sk/1.0}CodelistDataElementCType"/>
 *         <element name="IdentifierValue" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IDCType", propOrder = {
    "identifierType",
    "identifierValue"
})
public class IDCType {

    // IdentifierType nests a Codelist element through CodelistDataElementCType, and
    // IdentifierValue is a plain string. Both are required and are written type first.
    @XmlElement(name = "IdentifierType", required = true)
    protected CodelistDataElementCType identifierType;
    @XmlElement(name = "IdentifierValue", required = true)
    protected String identifierValue;

    /**
     * Gets the value of the identifierType property.
     * 
     * @return
     *     possible object is
     *     {@link CodelistDataElementCType }
     *     
     */
    public CodelistDataElementCType getIdentifierType() {
        return identifierType;
    }

    /**
     * Sets the value of the identifierType property.
     * 
     * @param value
     *     allowed object is
     *     {@link CodelistDataElementCType }
     *     
     */
    public void setIdentifierType(CodelistDataElementCType value) {
        // Keeps the given wrapper by reference.
        this.identifierType = value;
    }

    /**
     * Gets the value of the identifierValue property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getIdentifierValue() {
        return identifierValue;
    }

    /**
     * Sets the value of the identifierValue property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setIdentifierValue(String value) {
        // Any string is stored; its format is not checked against the chosen IdentifierType.
        this.identifierValue = value;
    }

}
