package com.meldetix.podpisuj.desktopapp.commons.cxsd.conversionrecordofpapertoelectronicdocument;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>Java class for ConversionRecordOfPaperToElectronicDocumentCType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>{@code
 * <complexType name="ConversionRecordOfPaperToElectronicDocumentCType">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="OriginalDocumentInfo" type="{https://data.gov.sk/id/egov/eform/50349287.ConversionRecordOfPaperToElectronicDocument.sk/1.0}OriginalDocumentInfoCType" maxOccurs="unbounded"/>
 *         <element name="NewDocumentInfo" type="{https://data.gov.sk/id/egov/eform/50349287.ConversionRecordOfPaperToElectronicDocument.sk/1.0}NewDocumentInfoCType"/>
 *         <element name="ConversionRecordEvidenceNumber" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="UsedDevice" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="ConversionExecutionDateTime" type="{http://www.w3.org/2001/XMLSchema}dateTime"/>
 *         <element name="PersonPerformingConversion" type="{https://data.gov.sk/id/egov/eform/50349287.ConversionRecordOfPaperToElectronicDocument.sk/1.0}PersonPerformingConversionCType"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ConversionRecordOfPaperToElectronicDocumentCType", propOrder = {
    "originalDocumentInfo",
    "newDocumentInfo",
    "conversionRecordEvidenceNumber",
    "usedDevice",
    "conversionExecutionDateTime",
    "personPerformingConversion"
})
public class ConversionRecordOfPaperToElectronicDocumentCType {

    // maxOccurs="unbounded" makes this a list, and required means a valid record needs at least
    // one entry. An empty list is still marshalled without complaint unless the marshaller
    // validates. Entries are written in list order, all before NewDocumentInfo.
    @XmlElement(name = "OriginalDocumentInfo", required = true)
    protected List<OriginalDocumentInfoCType> originalDocumentInfo;
    @XmlElement(name = "NewDocumentInfo", required = true)
    protected NewDocumentInfoCType newDocumentInfo;
    // Plain string; no format or uniqueness is checked here.
    @XmlElement(name = "ConversionRecordEvidenceNumber", required = true)
    protected String conversionRecordEvidenceNumber;
    // Free text, required but unchecked here.
    @XmlElement(name = "UsedDevice", required = true)
    protected String usedDevice;
    // dateTime maps to XMLGregorianCalendar. A value whose timezone is left undefined is written
    // without an offset, so the reader cannot tell which zone was meant.
    @XmlElement(name = "ConversionExecutionDateTime", required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar conversionExecutionDateTime;
    // Holds a single person, not a list, so only one performer can be recorded.
    @XmlElement(name = "PersonPerformingConversion", required = true)
    protected PersonPerformingConversionCType personPerformingConversion;

    /**
     * Gets the value of the originalDocumentInfo property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the originalDocumentInfo property.
     * 
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getOriginalDocumentInfo().add(newItem);
     * </pre>
     * 
     * 
     * <p>Objects of the following type(s) are allowed in the list
     * {@link OriginalDocumentInfoCType }
     * 
     * 
     * @return
     *     The value of the originalDocumentInfo property.
     */
    public List<OriginalDocumentInfoCType> getOriginalDocumentInfo() {
        // Created lazily so callers never get null. An object that was never given entries, or was
        // unmarshalled without any, returns an empty list.
        if (originalDocumentInfo == null) {
            originalDocumentInfo = new ArrayList<>();
        }
        // With no setter, replacing the entries means calling clear() and then addAll() on this
        // list.
        return this.originalDocumentInfo;
    }

    /**
     * Gets the value of the newDocumentInfo property.
     * 
     * @return
     *     possible object is
     *     {@link NewDocumentInfoCType }
     *     
     */
    public NewDocumentInfoCType getNewDocumentInfo() {
        return newDocumentInfo;
    }

    /**
     * Sets the value of the newDocumentInfo property.
     * 
     * @param value
     *     allowed object is
     *     {@link NewDocumentInfoCType }
     *     
     */
    public void setNewDocumentInfo(NewDocumentInfoCType value) {
        this.newDocumentInfo = value;
    }

    /**
     * Gets the value of the conversionRecordEvidenceNumber property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getConversionRecordEvidenceNumber() {
        return conversionRecordEvidenceNumber;
    }

    /**
     * Sets the value of the conversionRecordEvidenceNumber property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setConversionRecordEvidenceNumber(String value) {
        this.conversionRecordEvidenceNumber = value;
    }

    /**
     * Gets the value of the usedDevice property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getUsedDevice() {
        return usedDevice;
    }

    /**
     * Sets the value of the usedDevice property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setUsedDevice(String value) {
        this.usedDevice = value;
    }

    /**
     * Gets the value of the conversionExecutionDateTime property.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getConversionExecutionDateTime() {
        return conversionExecutionDateTime;
    }

    /**
     * Sets the value of the conversionExecutionDateTime property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setConversionExecutionDateTime(XMLGregorianCalendar value) {
        // Stores the calendar reference. XMLGregorianCalendar is mutable, so later changes by the
        // caller alter the recorded time.
        this.conversionExecutionDateTime = value;
    }

    /**
     * Gets the value of the personPerformingConversion property.
     * 
     * @return
     *     possible object is
     *     {@link PersonPerformingConversionCType }
     *     
     */
    public PersonPerformingConversionCType getPersonPerformingConversion() {
        return personPerformingConversion;
    }

    /**
     * Sets the value of the personPerformingConversion property.
     * 
     * @param value
     *     allowed object is
     *     {@link PersonPerformingConversionCType }
     *     
     */
    public void setPersonPerformingConversion(PersonPerformingConversionCType value) {
        this.personPerformingConversion = value;
    }

}
