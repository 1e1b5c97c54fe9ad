package com.meldetix.podpisuj.desktopapp.commons.cxsd.authorizationclause;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>
 * Java class for AuthorizationInfoCType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="AuthorizationInfoCType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="AuthorizingPersonInfo">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 &lt;sequence>
 *                   &lt;element name="Signature" type="{http://schemas.gov.sk/form/50349287.Dolozka_o_autorizacii.sk/1.4}SignatureCType" minOccurs="0"/>
 *                   &lt;element name="Seal" type="{http://schemas.gov.sk/form/50349287.Dolozka_o_autorizacii.sk/1.4}SealCType" minOccurs="0"/>
 *                 &lt;/sequence>
 *               &lt;/restriction>
 *             &lt;/complexContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *         &lt;element name="AuthorizationMethod" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="AuthorizationTime" type="{http://www.w3.org/2001/XMLSchema}dateTime" nillable="true"/>
 *         &lt;element name="SealTime" type="{http://www.w3.org/2001/XMLSchema}dateTime" nillable="true"/>
 *         &lt;element name="AuthorizedSheetLabels">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 &lt;sequence>
 *                   &lt;element name="AuthorizedSheetLabel" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded"/>
 *                 &lt;/sequence>
 *               &lt;/restriction>
 *             &lt;/complexContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AuthorizationInfoCType", propOrder = { "authorizingPersonInfo", "authorizationMethod", "authorizationTime", "sealTime", "authorizedSheetLabels" })
public class AuthorizationInfoCType {

	// The two children inside are optional, so an AuthorizingPersonInfo with neither Signature nor
	// Seal is still valid as an empty element. A null here omits the element entirely, although
	// the schema requires it.
	@XmlElement(name = "AuthorizingPersonInfo", required = true)
	protected AuthorizationInfoCType.AuthorizingPersonInfo authorizingPersonInfo;
	// This is a plain string; no value is checked here.
	@XmlElement(name = "AuthorizationMethod", required = true)
	protected String authorizationMethod;
	// This element is both required and nillable, so it is always written. A null value produces
	// an empty AuthorizationTime element marked xsi:nil="true" rather than dropping the element.
	// Reading such an element gives back null. Non-null values are written in xs:dateTime form.
	@XmlElement(name = "AuthorizationTime", required = true, nillable = true)
	@XmlSchemaType(name = "dateTime")
	protected XMLGregorianCalendar authorizationTime;
	// Nil handling is the same as for AuthorizationTime. An entry may carry nil for both times at
	// once, and nothing here ties either time to whether a Signature or Seal is present.
	@XmlElement(name = "SealTime", required = true, nillable = true)
	@XmlSchemaType(name = "dateTime")
	protected XMLGregorianCalendar sealTime;
	// A null value omits the element, although the schema requires it. When set, it must hold at
	// least one label.
	@XmlElement(name = "AuthorizedSheetLabels", required = true)
	protected AuthorizationInfoCType.AuthorizedSheetLabels authorizedSheetLabels;

	/**
	 * Gets the value of the authorizingPersonInfo property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link AuthorizationInfoCType.AuthorizingPersonInfo }
	 *     
	 */
	public AuthorizationInfoCType.AuthorizingPersonInfo getAuthorizingPersonInfo() {
		return authorizingPersonInfo;
	}

	/**
	 * Sets the value of the authorizingPersonInfo property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link AuthorizationInfoCType.AuthorizingPersonInfo }
	 *     
	 */
	public void setAuthorizingPersonInfo(AuthorizationInfoCType.AuthorizingPersonInfo value) {
		this.authorizingPersonInfo = value;
	}

	/**
	 * Gets the value of the authorizationMethod property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getAuthorizationMethod() {
		return authorizationMethod;
	}

	/**
	 * Sets the value of the authorizationMethod property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setAuthorizationMethod(String value) {
		this.authorizationMethod = value;
	}

	/**
	 * Gets the value of the authorizationTime property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link XMLGregorianCalendar }
	 *     
	 */
	public XMLGregorianCalendar getAuthorizationTime() {
		return authorizationTime;
	}

	/**
	 * Sets the value of the authorizationTime property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link XMLGregorianCalendar }
	 *     
	 */
	public void setAuthorizationTime(XMLGregorianCalendar value) {
		this.authorizationTime = value;
	}

	/**
	 * Gets the value of the sealTime property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link XMLGregorianCalendar }
	 *     
	 */
	public XMLGregorianCalendar getSealTime() {
		return sealTime;
	}

	/**
	 * Sets the value of the sealTime property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link XMLGregorianCalendar }
	 *     
	 */
	public void setSealTime(XMLGregorianCalendar value) {
		this.sealTime = value;
	}

	/**
	 * Gets the value of the authorizedSheetLabels property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link AuthorizationInfoCType.AuthorizedSheetLabels }
	 *     
	 */
	public AuthorizationInfoCType.AuthorizedSheetLabels getAuthorizedSheetLabels() {
		return authorizedSheetLabels;
	}

	/**
	 * Sets the value of the authorizedSheetLabels property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link AuthorizationInfoCType.AuthorizedSheetLabels }
	 *     
	 */
	public void setAuthorizedSheetLabels(AuthorizationInfoCType.AuthorizedSheetLabels value) {
		this.authorizedSheetLabels = value;
	}

	/**
	 * <p>
	 * Java class for anonymous complex type.
	 * 
	 * <p>
	 * The following schema fragment specifies the expected content contained within this class.
	 * 
	 * <pre>
	 * &lt;complexType>
	 *   &lt;complexContent>
	 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
	 *       &lt;sequence>
	 *         &lt;element name="AuthorizedSheetLabel" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded"/>
	 *       &lt;/sequence>
	 *     &lt;/restriction>
	 *   &lt;/complexContent>
	 * &lt;/complexType>
	 * </pre>
	 * 
	 * 
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "authorizedSheetLabel" })
	public static class AuthorizedSheetLabels {

		// The schema requires at least one AuthorizedSheetLabel. An empty list writes none, so at
		// least one label must be added. Labels are written in list order, and duplicates are
		// kept.
		@XmlElement(name = "AuthorizedSheetLabel", required = true)
		protected List<String> authorizedSheetLabel;

		/**
		 * Gets the value of the authorizedSheetLabel property.
		 * 
		 * <p>
		 * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the authorizedSheetLabel property.
		 * 
		 * <p>
		 * For example, to add a new item, do as follows:
		 * 
		 * <pre>
		 *    getAuthorizedSheetLabel().add(newItem);
		 * </pre>
		 * 
		 * 
		 * <p>
		 * Objects of the following type(s) are allowed in the list {@link String }
		 * 
		 * 
		 */
		public List<String> getAuthorizedSheetLabel() {
			// The list is created on first access, so the getter never returns null and callers
			// add to it directly.
			if (authorizedSheetLabel == null) {
				authorizedSheetLabel = new ArrayList<String>();
			}
			return this.authorizedSheetLabel;
		}

	}

	/**
	 * <p>
	 * Java class for anonymous complex type.
	 * 
	 * <p>
	 * The following schema fragment specifies the expected content contained within this class.
	 * 
	 * <pre>
	 * &lt;complexType>
	 *   &lt;complexContent>
	 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
	 *       &lt;sequence>
	 *         &lt;element name="Signature" type="{http://schemas.gov.sk/form/50349287.Dolozka_o_autorizacii.sk/1.4}SignatureCType" minOccurs="0"/>
	 *         &lt;element name="Seal" type="{http://schemas.gov.sk/form/50349287.Dolozka_o_autorizacii.sk/1.4}SealCType" minOccurs="0"/>
	 *       &lt;/sequence>
	 *     &lt;/restriction>
	 *   &lt;/complexContent>
	 * &lt;/complexType>
	 * </pre>
	 * 
	 * 
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "signature", "seal" })
	public static class AuthorizingPersonInfo {

		// Both elements are optional and written in the order Signature then Seal. Either, both or
		// neither may be set.
		@XmlElement(name = "Signature")
		protected SignatureCType signature;
		@XmlElement(name = "Seal")
		protected SealCType seal;

		/**
		 * Gets the value of the signature property.
		 * 
		 * @return
		 *     possible object is
		 *     {@link SignatureCType }
		 *     
		 */
		public SignatureCType getSignature() {
			return signature;
		}

		/**
		 * Sets the value of the signature property.
		 * 
		 * @param value
		 *     allowed object is
		 *     {@link SignatureCType }
		 *     
		 */
		public void setSignature(SignatureCType value) {
			this.signature = value;
		}

		/**
		 * Gets the value of the seal property.
		 * 
		 * @return
		 *     possible object is
		 *     {@link SealCType }
		 *     
		 */
		public SealCType getSeal() {
			return seal;
		}

		/**
		 * Sets the value of the seal property.
		 * 
		 * @param value
		 *     allowed object is
		 *     {@link SealCType }
		 *     
		 */
		public void setSeal(SealCType value) {
			this.seal = value;
		}

	}

}
