package com.meldetix.podpisuj.desktopapp.commons.cxsd.conversionrecordofelectronicdocumenttopaper;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Conversion Record of Electronic Document To Paper
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ConversionRecordOfElectronicDocumentToPaperCType", propOrder = {
    "originalDocumentInfo",
    "originalDocumentAuthorization",
    "newDocumentInfo",
    "conversionRecordEvidenceNumber",
    "usedDevice",
    "conversionExecutionDateTime",
    "personPerformingConversion"
})
public class ConversionRecordOfElectronicDocumentToPaperCType {

    // This type has no @XmlRootElement, so it cannot be marshalled on its own; wrap it with
    // ObjectFactory.createConversionRecord first. These two lists have no setters and are filled
    // through their getters. Both are mandatory, so an empty list writes no element at all and the
    // record has no required part.
    @XmlElement(name = "OriginalDocumentInfo", required = true)
    protected List<OriginalDocumentInfoCType> originalDocumentInfo;
    @XmlElement(name = "OriginalDocumentAuthorization", required = true)
    protected List<OriginalDocumentAuthorizationCType> originalDocumentAuthorization;
    @XmlElement(name = "NewDocumentInfo", required = true)
    protected NewDocumentInfoCType newDocumentInfo;
    // The value is stored exactly as given. Nothing here builds or checks the format described on
    // the getter (an eight-digit date, a slash, then a zero-padded sequence number for that day).
    // Whoever sets it must keep the value unique for each conversion.
    @XmlElement(name = "ConversionRecordEvidenceNumber", required = true)
    protected String conversionRecordEvidenceNumber;
    @XmlElement(name = "UsedDevice", required = true)
    protected String usedDevice;
    // The value is printed as xs:dateTime, so the calendar needs year, month, day, hour, minute
    // and second set. A timezone is written only if the calendar carries one.
    @XmlElement(name = "ConversionExecutionDateTime", required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar conversionExecutionDateTime;
    @XmlElement(name = "PersonPerformingConversion", required = true)
    protected PersonPerformingConversionCType personPerformingConversion;

    /**
     * Gets the value of the originalDocumentInfo property.
     *
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the originalDocumentInfo property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getOriginalDocumentInfo().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link OriginalDocumentInfoCType }
     *
     *
     */
    public List<OriginalDocumentInfoCType> getOriginalDocumentInfo() {
        // The null check means this getter never returns null. There is no setter, so adding to
        // this live list is the only way to fill the field.
        if (originalDocumentInfo == null) {
            originalDocumentInfo = new ArrayList<OriginalDocumentInfoCType>();
        }
        return this.originalDocumentInfo;
    }

    /**
     * Gets the value of the originalDocumentAuthorization property.
     *
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the originalDocumentAuthorization property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getOriginalDocumentAuthorization().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link OriginalDocumentAuthorizationCType }
     *
     *
     */
    public List<OriginalDocumentAuthorizationCType> getOriginalDocumentAuthorization() {
        // This works like the getter above. The returned list is live, so removing an item from it
        // also removes that item from the marshalled output.
        if (originalDocumentAuthorization == null) {
            originalDocumentAuthorization = new ArrayList<OriginalDocumentAuthorizationCType>();
        }
        return this.originalDocumentAuthorization;
    }

    /**
     * Data reference to new paper document
     *
     * @return possible object is {@link NewDocumentInfoCType }
     *
     */
    public NewDocumentInfoCType getNewDocumentInfo() {
        return newDocumentInfo;
    }

    /**
     * Sets the value of the newDocumentInfo property.
     *
     * @param value allowed object is {@link NewDocumentInfoCType }
     *
     */
    public void setNewDocumentInfo(NewDocumentInfoCType value) {
        this.newDocumentInfo = value;
    }

    /**
     * Identifier of certificate of conversion, to uniquely identify a
     * particular conversion. Format 8-digit date (YYYYMMDD) + "/" + number with
     * preceding zero according to the number of conversions on the given date
     * (001, ...)
     *
     * @return possible object is {@link String }
     *
     */
    public String getConversionRecordEvidenceNumber() {
        return conversionRecordEvidenceNumber;
    }

    /**
     * Sets the value of the conversionRecordEvidenceNumber property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setConversionRecordEvidenceNumber(String value) {
        this.conversionRecordEvidenceNumber = value;
    }

    /**
     * Use of technical means. Identifier of the technical means used
     *
     * @return possible object is {@link String }
     *
     */
    public String getUsedDevice() {
        return usedDevice;
    }

    /**
     * Sets the value of the usedDevice property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setUsedDevice(String value) {
        this.usedDevice = value;
    }

    /**
     * Date and time of execution of the conversion
     *
     * @return possible object is {@link XMLGregorianCalendar }
     *
     */
    public XMLGregorianCalendar getConversionExecutionDateTime() {
        return conversionExecutionDateTime;
    }

    /**
     * Sets the value of the conversionExecutionDateTime property.
     *
     * @param value allowed object is {@link XMLGregorianCalendar }
     *
     */
    public void setConversionExecutionDateTime(XMLGregorianCalendar value) {
        this.conversionExecutionDateTime = value;
    }

    /**
     * Provider of public services, public authority, person authorized by the
     * provider of public services or person authorized by the public authority
     *
     * @return possible object is {@link PersonPerformingConversionCType }
     *
     */
    public PersonPerformingConversionCType getPersonPerformingConversion() {
        return personPerformingConversion;
    }

    /**
     * Sets the value of the personPerformingConversion property.
     *
     * @param value allowed object is {@link PersonPerformingConversionCType }
     *
     */
    public void setPersonPerformingConversion(PersonPerformingConversionCType value) {
        this.personPerformingConversion = value;
    }

}
