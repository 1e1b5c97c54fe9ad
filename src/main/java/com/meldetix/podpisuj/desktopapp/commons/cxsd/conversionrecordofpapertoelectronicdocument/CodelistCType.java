package com.meldetix.podpisuj.desktopapp.commons.cxsd.conversionrecordofpapertoelectronicdocument;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for CodelistCType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>{@code
 * <complexType name="CodelistCType">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="CodelistCode" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="CodelistItem" type="{https://data.gov.sk/id/egov/eform/50349287.ConversionRecordOfPaperToElectronicDocument.sk/1.0}CodelistItemCType"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CodelistCType", propOrder = {
    "codelistCode",
    "codelistItem"
})
public class CodelistCType {

    // Holds a code string followed by exactly one item, since the field is not a list. Both are
    // required and are written in this order, as propOrder fixes.
    @XmlElement(name = "CodelistCode", required = true)
    protected String codelistCode;
    @XmlElement(name = "CodelistItem", required = true)
    protected CodelistItemCType codelistItem;

    /**
     * Gets the value of the codelistCode property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCodelistCode() {
        return codelistCode;
    }

    /**
     * Sets the value of the codelistCode property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCodelistCode(String value) {
        // Null or empty is accepted here; only schema validation rejects a missing element.
        this.codelistCode = value;
    }

    /**
     * Gets the value of the codelistItem property.
     * 
     * @return
     *     possible object is
     *     {@link CodelistItemCType }
     *     
     */
    public CodelistItemCType getCodelistItem() {
        return codelistItem;
    }

    /**
     * Sets the value of the codelistItem property.
     * 
     * @param value
     *     allowed object is
     *     {@link CodelistItemCType }
     *     
     */
    public void setCodelistItem(CodelistItemCType value) {
        // Stores the reference, so a CodelistItemCType shared between two code lists changes in
        // both.
        this.codelistItem = value;
    }

}
