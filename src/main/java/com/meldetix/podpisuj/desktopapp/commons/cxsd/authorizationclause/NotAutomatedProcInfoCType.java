package com.meldetix.podpisuj.desktopapp.commons.cxsd.authorizationclause;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>
 * Java class for NotAutomatedProcInfoCType complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NotAutomatedProcInfoCType", propOrder = { "createdBy", "position", "publicAuthorityPersonData", "created" })
public class NotAutomatedProcInfoCType {

	// This element is required. A null is accepted here and omitted on output. The order here
	// differs from AutomatedProcInfoCType: Position and PublicAuthorityPersonData come between
	// CreatedBy and Created.
	@XmlElement(name = "CreatedBy", required = true)
	protected String createdBy;
	@XmlElement(name = "Position", required = true)
	protected String position;
	// This element is both required and nillable, so it is always written. A null value produces
	// an empty PublicAuthorityPersonData element marked xsi:nil="true" instead of leaving it out,
	// and reading that element back gives null.
	@XmlElement(name = "PublicAuthorityPersonData", required = true, nillable = true)
	protected NotAutomatedProcInfoCType.PublicAuthorityPersonData publicAuthorityPersonData;
	// This value is written in xs:date form. It is always the last element, per propOrder.
	@XmlElement(name = "Created", required = true)
	@XmlSchemaType(name = "date")
	protected XMLGregorianCalendar created;

	/**
	 * Gets the value of the createdBy property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getCreatedBy() {
		return createdBy;
	}

	/**
	 * Sets the value of the createdBy property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setCreatedBy(String value) {
		this.createdBy = value;
	}

	/**
	 * Gets the value of the position property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getPosition() {
		return position;
	}

	/**
	 * Sets the value of the position property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setPosition(String value) {
		this.position = value;
	}

	/**
	 * Gets the value of the publicAuthorityPersonData property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link NotAutomatedProcInfoCType.PublicAuthorityPersonData }
	 *     
	 */
	public NotAutomatedProcInfoCType.PublicAuthorityPersonData getPublicAuthorityPersonData() {
		return publicAuthorityPersonData;
	}

	/**
	 * Sets the value of the publicAuthorityPersonData property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link NotAutomatedProcInfoCType.PublicAuthorityPersonData }
	 *     
	 */
	public void setPublicAuthorityPersonData(NotAutomatedProcInfoCType.PublicAuthorityPersonData value) {
		this.publicAuthorityPersonData = value;
	}

	/**
	 * Gets the value of the created property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link XMLGregorianCalendar }
	 *     
	 */
	public XMLGregorianCalendar getCreated() {
		return created;
	}

	/**
	 * Sets the value of the created property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link XMLGregorianCalendar }
	 *     
	 */
	public void setCreated(XMLGregorianCalendar value) {
		this.created = value;
	}

	/**
	 * <p>
	 * Java class for anonymous complex type.
	 * 
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "formattedName", "id" })
	public static class PublicAuthorityPersonData {

		// This element is required. A null is accepted here and omitted on output.
		@XmlElement(name = "FormattedName", required = true)
		protected String formattedName;
		// The element is named ID, as are its getter and setter. Binding uses this field, so the
		// method names do not affect the XML.
		@XmlElement(name = "ID", required = true)
		protected IDType id;

		/**
		 * Gets the value of the formattedName property.
		 * 
		 * @return
		 *     possible object is
		 *     {@link String }
		 *     
		 */
		public String getFormattedName() {
			return formattedName;
		}

		/**
		 * Sets the value of the formattedName property.
		 * 
		 * @param value
		 *     allowed object is
		 *     {@link String }
		 *     
		 */
		public void setFormattedName(String value) {
			this.formattedName = value;
		}

		/**
		 * Gets the value of the id property.
		 * 
		 * @return
		 *     possible object is
		 *     {@link IDType }
		 *     
		 */
		public IDType getID() {
			return id;
		}

		/**
		 * Sets the value of the id property.
		 * 
		 * @param value
		 *     allowed object is
		 *     {@link IDType }
		 *     
		 */
		public void setID(IDType value) {
			this.id = value;
		}

	}

}
