package com.meldetix.podpisuj.desktopapp.commons.cxsd.authorizationclause;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for IDType complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IDType", propOrder = { "identifierType", "identifierValue" })
public class IDType {

	// CodeListType adds no fields, so this element binds with the same NonCodelistData and
	// Codelist children as HybridCodeListType. A null omits the required element.
	@XmlElement(name = "IdentifierType", required = true)
	protected CodeListType identifierType;
	// This element is required. A null is accepted here and omitted on output.
	@XmlElement(name = "IdentifierValue", required = true)
	protected String identifierValue;

	/**
	 * Gets the value of the identifierType property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link CodeListType }
	 *     
	 */
	public CodeListType getIdentifierType() {
		return identifierType;
	}

	/**
	 * Sets the value of the identifierType property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link CodeListType }
	 *     
	 */
	public void setIdentifierType(CodeListType value) {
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
		this.identifierValue = value;
	}

}
