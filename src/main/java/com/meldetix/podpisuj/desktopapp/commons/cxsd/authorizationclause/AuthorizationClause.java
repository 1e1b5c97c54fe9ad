package com.meldetix.podpisuj.desktopapp.commons.cxsd.authorizationclause;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementRef;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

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
 *     &lt;extension base="{http://schemas.gov.sk/form/50349287.Dolozka_o_autorizacii.sk/1.4}EFormBase">
 *       &lt;sequence>
 *         &lt;element ref="{http://schemas.gov.sk/form/50349287.Dolozka_o_autorizacii.sk/1.4}AccessCode" minOccurs="0"/>
 *         &lt;element name="EDocMetadata" type="{http://schemas.gov.sk/form/50349287.Dolozka_o_autorizacii.sk/1.4}EDocMetadataCType"/>
 *         &lt;element name="EDocAuthorizationInfo" type="{http://schemas.gov.sk/form/50349287.Dolozka_o_autorizacii.sk/1.4}AuthorizationInfoCType" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="EDocAttachmentAuthorizationInfo" type="{http://schemas.gov.sk/form/50349287.Dolozka_o_autorizacii.sk/1.4}AuthorizationInfoCType" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="AdditionalAttachmentInfo" type="{http://schemas.gov.sk/form/50349287.Dolozka_o_autorizacii.sk/1.4}AdditionalAttachmentInfoCType" minOccurs="0"/>
 *         &lt;element name="AuthorizationClauseResultInfo" type="{http://schemas.gov.sk/form/50349287.Dolozka_o_autorizacii.sk/1.4}AuthorizationClauseResultInfoCType"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "accessCode", "eDocMetadata", "eDocAuthorizationInfo", "eDocAttachmentAuthorizationInfo", "additionalAttachmentInfo", "authorizationClauseResultInfo" })
@XmlRootElement(name = "AuthorizationClause")
public class AuthorizationClause extends EFormBase {

	// AccessCode is a global element, so this field holds a JAXBElement that carries the element
	// name along with the AccessCodeCType value. The AccessCodeCType value itself is read with
	// getValue(). A null wrapper leaves the element out, which minOccurs 0 allows.
	@XmlElementRef(name = "AccessCode", namespace = "http://schemas.gov.sk/form/50349287.Dolozka_o_autorizacii.sk/1.4", type = JAXBElement.class, required = false)
	protected JAXBElement<AccessCodeCType> accessCode;
	// This element is required by the schema. A null is still accepted here and simply omitted on
	// output.
	@XmlElement(name = "EDocMetadata", required = true)
	protected EDocMetadataCType eDocMetadata;
	// Document and attachment entries share AuthorizationInfoCType but are written under different
	// element names. Each list is written as its own run of elements, in list order.
	@XmlElement(name = "EDocAuthorizationInfo")
	protected List<AuthorizationInfoCType> eDocAuthorizationInfo;
	// Attachment entries always follow all document entries on output, whatever order the lists
	// are filled in.
	@XmlElement(name = "EDocAttachmentAuthorizationInfo")
	protected List<AuthorizationInfoCType> eDocAttachmentAuthorizationInfo;
	@XmlElement(name = "AdditionalAttachmentInfo")
	protected AdditionalAttachmentInfoCType additionalAttachmentInfo;
	// propOrder decides where each element is written, not the order the fields are declared in.
	// This element always comes last, after the optional attachment info.
	@XmlElement(name = "AuthorizationClauseResultInfo", required = true)
	protected AuthorizationClauseResultInfoCType authorizationClauseResultInfo;

	/**
	 * <p>
	 * Gets the value of the accessCode property.
	 * </p>
	 * 
	 * @return possible object is {@link JAXBElement }{@code <}{@link AccessCodeCType }{@code >}
	 * 
	 */
	public JAXBElement<AccessCodeCType> getAccessCode() {
		// Returns the wrapper, or null when no access code is present.
		return accessCode;
	}

	/**
	 * Sets the value of the accessCode property.
	 * 
	 * @param value allowed object is {@link JAXBElement }{@code <}{@link AccessCodeCType }{@code >}
	 * 
	 */
	public void setAccessCode(JAXBElement<AccessCodeCType> value) {
		this.accessCode = value;
	}

	/**
	 * <p>
	 * Gets the value of the eDocMetadata property.
	 * </p>
	 * 
	 * @return possible object is {@link EDocMetadataCType }
	 * 
	 */
	public EDocMetadataCType getEDocMetadata() {
		return eDocMetadata;
	}

	/**
	 * Sets the value of the eDocMetadata property.
	 * 
	 * @param value allowed object is {@link EDocMetadataCType }
	 * 
	 */
	public void setEDocMetadata(EDocMetadataCType value) {
		this.eDocMetadata = value;
	}

	/**
	 * <p>
	 * Gets the value of the eDocAuthorizationInfo property.
	 * </p>
	 * <p>
	 * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the eDocAuthorizationInfo property.
	 * </p>
	 * <p>
	 * For example, to add a new item, do as follows:
	 * </p>
	 * 
	 * <pre>
	 * getEDocAuthorizationInfo().add(newItem);
	 * </pre>
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link AuthorizationInfoCType }
	 * </p>
	 * 
	 */
	public List<AuthorizationInfoCType> getEDocAuthorizationInfo() {
		// The list is created on first use, so this getter never returns null. There is no setter,
		// so the list can only be changed through the returned reference.
		if (eDocAuthorizationInfo == null) {
			eDocAuthorizationInfo = new ArrayList<>();
		}
		return this.eDocAuthorizationInfo;
	}

	/**
	 * <p>
	 * Gets the value of the eDocAttachmentAuthorizationInfo property.
	 * </p>
	 * <p>
	 * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the eDocAttachmentAuthorizationInfo property.
	 * </p>
	 * <p>
	 * For example, to add a new item, do as follows:
	 * </p>
	 * 
	 * <pre>
	 * getEDocAttachmentAuthorizationInfo().add(newItem);
	 * </pre>
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link AuthorizationInfoCType }
	 * </p>
	 * 
	 */
	public List<AuthorizationInfoCType> getEDocAttachmentAuthorizationInfo() {
		// Same lazy creation as the document list; each list is independent of the other.
		if (eDocAttachmentAuthorizationInfo == null) {
			eDocAttachmentAuthorizationInfo = new ArrayList<>();
		}
		return this.eDocAttachmentAuthorizationInfo;
	}

	/**
	 * <p>
	 * Gets the value of the additionalAttachmentInfo property.
	 * </p>
	 * 
	 * @return possible object is {@link AdditionalAttachmentInfoCType }
	 * 
	 */
	public AdditionalAttachmentInfoCType getAdditionalAttachmentInfo() {
		return additionalAttachmentInfo;
	}

	/**
	 * Sets the value of the additionalAttachmentInfo property.
	 * 
	 * @param value allowed object is {@link AdditionalAttachmentInfoCType }
	 * 
	 */
	public void setAdditionalAttachmentInfo(AdditionalAttachmentInfoCType value) {
		this.additionalAttachmentInfo = value;
	}

	/**
	 * <p>
	 * Gets the value of the authorizationClauseResultInfo property.
	 * </p>
	 * 
	 * @return possible object is {@link AuthorizationClauseResultInfoCType }
	 * 
	 */
	public AuthorizationClauseResultInfoCType getAuthorizationClauseResultInfo() {
		return authorizationClauseResultInfo;
	}

	/**
	 * Sets the value of the authorizationClauseResultInfo property.
	 * 
	 * @param value allowed object is {@link AuthorizationClauseResultInfoCType }
	 * 
	 */
	public void setAuthorizationClauseResultInfo(AuthorizationClauseResultInfoCType value) {
		this.authorizationClauseResultInfo = value;
	}

}
