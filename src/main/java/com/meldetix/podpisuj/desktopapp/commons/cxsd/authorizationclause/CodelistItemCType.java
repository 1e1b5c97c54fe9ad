package com.meldetix.podpisuj.desktopapp.commons.cxsd.authorizationclause;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for CodelistItemCType complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CodelistItemCType", propOrder = { "itemCode", "itemName" })
public class CodelistItemCType {

	// This element is required. A null is accepted here and omitted on output. ItemCode precedes
	// ItemName.
	@XmlElement(name = "ItemCode", required = true)
	protected String itemCode;
	// This element is required; a null leaves it out on output.
	@XmlElement(name = "ItemName", required = true)
	protected ItemNameType itemName;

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
		this.itemCode = value;
	}

	/**
	 * Gets the value of the itemName property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link ItemNameType }
	 *     
	 */
	public ItemNameType getItemName() {
		return itemName;
	}

	/**
	 * Sets the value of the itemName property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link ItemNameType }
	 *     
	 */
	public void setItemName(ItemNameType value) {
		this.itemName = value;
	}

}
