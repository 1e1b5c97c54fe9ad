package com.meldetix.podpisuj.desktopapp.commons.cxsd.authorizationclause;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for HybridCodeListType complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "HybridCodeListType", propOrder = { "nonCodelistData", "codelist" })
@XmlSeeAlso({ CodeListType.class })
public class HybridCodeListType {

	// Both elements are optional, and nothing here enforces a choice between them. Either, both or
	// neither may be set. A null is omitted.
	@XmlElement(name = "NonCodelistData")
	protected String nonCodelistData;
	// When both are set, Codelist is written after NonCodelistData.
	@XmlElement(name = "Codelist")
	protected CodelistCType codelist;

	/**
	 * Gets the value of the nonCodelistData property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getNonCodelistData() {
		return nonCodelistData;
	}

	/**
	 * Sets the value of the nonCodelistData property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setNonCodelistData(String value) {
		this.nonCodelistData = value;
	}

	/**
	 * Gets the value of the codelist property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link CodelistCType }
	 *     
	 */
	public CodelistCType getCodelist() {
		return codelist;
	}

	/**
	 * Sets the value of the codelist property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link CodelistCType }
	 *     
	 */
	public void setCodelist(CodelistCType value) {
		this.codelist = value;
	}

}
