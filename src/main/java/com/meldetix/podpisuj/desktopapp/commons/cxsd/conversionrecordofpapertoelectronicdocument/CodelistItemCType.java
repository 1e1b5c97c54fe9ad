package com.meldetix.podpisuj.desktopapp.commons.cxsd.conversionrecordofpapertoelectronicdocument;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for CodelistItemCType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>{@code
 * <complexType name="CodelistItemCType">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="ItemCode" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="ItemName" type="{https://data.gov.sk/id/egov/eform/50349287.ConversionRecordOfPaperToElectronicDocument.sk/1.0}ItemNameSCType"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CodelistItemCType", propOrder = {
    "itemCode",
    "itemName"
})
public class CodelistItemCType {

    // Both are required. ItemCode is a plain string, but ItemName is its own ItemNameSCType, so it
    // is built and set separately. Output order is ItemCode, then ItemName.
    @XmlElement(name = "ItemCode", required = true)
    protected String itemCode;
    @XmlElement(name = "ItemName", required = true)
    protected ItemNameSCType itemName;

    /**
     * Gets the value of the itemCode property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getItemCode() {
        return itemCode;
    }

    /**
     * Sets the value of the itemCode property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setItemCode(String value) {
        // Nothing checks that the code belongs to any list; any string, including null, is stored.
        this.itemCode = value;
    }

    /**
     * Gets the value of the itemName property.
     * 
     * @return
     *     possible object is
     *     {@link ItemNameSCType }
     *     
     */
    public ItemNameSCType getItemName() {
        return itemName;
    }

    /**
     * Sets the value of the itemName property.
     * 
     * @param value
     *     allowed object is
     *     {@link ItemNameSCType }
     *     
     */
    public void setItemName(ItemNameSCType value) {
        // Keeps the reference to the ItemNameSCType rather than copying it.
        this.itemName = value;
    }

}
