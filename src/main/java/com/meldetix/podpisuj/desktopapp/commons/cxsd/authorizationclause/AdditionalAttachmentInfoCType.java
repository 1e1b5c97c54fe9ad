package com.meldetix.podpisuj.desktopapp.commons.cxsd.authorizationclause;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Java class for AdditionalAttachmentInfoCType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="AdditionalAttachmentInfoCType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="SheetLabels">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 &lt;sequence>
 *                   &lt;element name="SheetLabel" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded"/>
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
@XmlType(name = "AdditionalAttachmentInfoCType", propOrder = { "sheetLabels" })
public class AdditionalAttachmentInfoCType {

	// A null value leaves SheetLabels out on output, even though the schema requires the element.
	@XmlElement(name = "SheetLabels", required = true)
	protected SheetLabels sheetLabels;

	/**
	 * Gets the value of the sheetLabels property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link SheetLabels }
	 *     
	 */
	public SheetLabels getSheetLabels() {
		return sheetLabels;
	}

	/**
	 * Sets the value of the sheetLabels property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link SheetLabels }
	 *     
	 */
	public void setSheetLabels(SheetLabels value) {
		this.sheetLabels = value;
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
	 *         &lt;element name="SheetLabel" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded"/>
	 *       &lt;/sequence>
	 *     &lt;/restriction>
	 *   &lt;/complexContent>
	 * &lt;/complexType>
	 * </pre>
	 * 
	 * 
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "sheetLabel" })
	public static class SheetLabels {

		// The schema requires at least one SheetLabel. An empty list writes no SheetLabel elements
		// at all, so callers must add at least one label before marshalling. Labels are written in
		// list order, and duplicates are kept.
		@XmlElement(name = "SheetLabel", required = true)
		protected List<String> sheetLabel;

		/**
		 * Gets the value of the sheetLabel property.
		 * 
		 * <p>
		 * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the sheetLabel property.
		 * 
		 * <p>
		 * For example, to add a new item, do as follows:
		 * 
		 * <pre>
		 *    getSheetLabel().add(newItem);
		 * </pre>
		 * 
		 * 
		 * <p>
		 * Objects of the following type(s) are allowed in the list {@link String }
		 * 
		 * 
		 */
		public List<String> getSheetLabel() {
			// The list is created on first access, so the getter never returns null and callers
			// can always add to it. On unmarshalling, the field is filled directly.
			if (sheetLabel == null) {
				sheetLabel = new ArrayList<String>();
			}
			return this.sheetLabel;
		}

	}

}
