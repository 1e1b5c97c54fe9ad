package com.meldetix.podpisuj.desktopapp.commons.cxsd.authorizationclause;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for CodelistCType complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CodelistCType", propOrder = { "codelistCode", "codelistItem" })
public class CodelistCType {

	// This element is required. A null is accepted here and omitted on output. CodelistCode is
	// always written before CodelistItem.
	@XmlElement(name = "CodelistCode", required = true)
	protected String codelistCode;
	// This element is required. Like CodelistCode, a null is only left out, not rejected.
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
		this.codelistItem = value;
	}

}
