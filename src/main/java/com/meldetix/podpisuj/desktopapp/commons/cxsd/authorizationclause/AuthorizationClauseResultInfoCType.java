package com.meldetix.podpisuj.desktopapp.commons.cxsd.authorizationclause;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for AuthorizationClauseResultInfoCType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="AuthorizationClauseResultInfoCType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="AutomatedProcInfo" type="{http://schemas.gov.sk/form/50349287.Dolozka_o_autorizacii.sk/1.4}AutomatedProcInfoCType" minOccurs="0"/>
 *         &lt;element name="NotAutomatedProcInfo" type="{http://schemas.gov.sk/form/50349287.Dolozka_o_autorizacii.sk/1.4}NotAutomatedProcInfoCType" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AuthorizationClauseResultInfoCType", propOrder = { "automatedProcInfo", "notAutomatedProcInfo" })
public class AuthorizationClauseResultInfoCType {

	// Both elements are optional and nothing here makes them exclusive. If both are null, the
	// parent is written as an empty AuthorizationClauseResultInfo element.
	@XmlElement(name = "AutomatedProcInfo")
	protected AutomatedProcInfoCType automatedProcInfo;
	// When both are set, AutomatedProcInfo is written first, because of propOrder.
	@XmlElement(name = "NotAutomatedProcInfo")
	protected NotAutomatedProcInfoCType notAutomatedProcInfo;

	/**
	 * Gets the value of the automatedProcInfo property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link AutomatedProcInfoCType }
	 *     
	 */
	public AutomatedProcInfoCType getAutomatedProcInfo() {
		// Returns null when the element is absent.
		return automatedProcInfo;
	}

	/**
	 * Sets the value of the automatedProcInfo property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link AutomatedProcInfoCType }
	 *     
	 */
	public void setAutomatedProcInfo(AutomatedProcInfoCType value) {
		this.automatedProcInfo = value;
	}

	/**
	 * Gets the value of the notAutomatedProcInfo property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link NotAutomatedProcInfoCType }
	 *     
	 */
	public NotAutomatedProcInfoCType getNotAutomatedProcInfo() {
		return notAutomatedProcInfo;
	}

	/**
	 * Sets the value of the notAutomatedProcInfo property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link NotAutomatedProcInfoCType }
	 *     
	 */
	public void setNotAutomatedProcInfo(NotAutomatedProcInfoCType value) {
		this.notAutomatedProcInfo = value;
	}

}
