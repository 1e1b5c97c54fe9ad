/*
 * Binds the certificate that records converting an electronic document to paper. It holds a list
 * of original document entries, their authorization, the resulting document, a record number, the
 * time the conversion ran and the person who did it. JAXB fills the fields directly and writes
 * them in propOrder order. The repeating OriginalDocumentInfo element has only a getter, which
 * creates the list on first use and returns the live list, so callers add entries to it instead of
 * replacing it.
 */
package com.meldetix.podpisuj.desktopapp.commons.cxsd.conversioncertificateofelectronicdocumenttopaper;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ConversionCertificateOfElectronicDocumentToPaperCType", propOrder = {
    "originalDocumentInfo",
    "originalDocumentAuthorization",
    "newDocumentInfo",
    "conversionRecordEvidenceNumber",
    "conversionExecutionDateTime",
    "personPerformingConversion"
})
public class ConversionCertificateOfElectronicDocumentToPaperCType {

    // Stays null until it is first read through the getter or filled by JAXB.
    @XmlElement(name = "OriginalDocumentInfo", required = true)
    protected List<OriginalDocumentInfoCType> originalDocumentInfo;
    @XmlElement(name = "OriginalDocumentAuthorization", required = true)
    protected OriginalDocumentAuthorizationCType originalDocumentAuthorization;
    @XmlElement(name = "NewDocumentInfo", required = true)
    protected NewDocumentInfoCType newDocumentInfo;
    @XmlElement(name = "ConversionRecordEvidenceNumber", required = true)
    protected String conversionRecordEvidenceNumber;
    // @XmlSchemaType dateTime makes the calendar marshal as an xs:dateTime value, a date with a
    // time and an optional zone offset.
    @XmlElement(name = "ConversionExecutionDateTime", required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar conversionExecutionDateTime;
    @XmlElement(name = "PersonPerformingConversion", required = true)
    protected PersonPerformingConversionCType personPerformingConversion;

    // On a new object the first call stores and returns an empty ArrayList. A second call returns
    // that same list, so items added after the first call are kept and marshalled.
    public List<OriginalDocumentInfoCType> getOriginalDocumentInfo() {
        if (originalDocumentInfo == null) {
            originalDocumentInfo = new ArrayList<>();
        }
        return this.originalDocumentInfo;
    }

    public OriginalDocumentAuthorizationCType getOriginalDocumentAuthorization() {
        return originalDocumentAuthorization;
    }

    public void setOriginalDocumentAuthorization(OriginalDocumentAuthorizationCType value) {
        this.originalDocumentAuthorization = value;
    }

    public NewDocumentInfoCType getNewDocumentInfo() {
        return newDocumentInfo;
    }

    public void setNewDocumentInfo(NewDocumentInfoCType value) {
        this.newDocumentInfo = value;
    }

    public String getConversionRecordEvidenceNumber() {
        return conversionRecordEvidenceNumber;
    }

    public void setConversionRecordEvidenceNumber(String value) {
        this.conversionRecordEvidenceNumber = value;
    }

    public XMLGregorianCalendar getConversionExecutionDateTime() {
        return conversionExecutionDateTime;
    }

    public void setConversionExecutionDateTime(XMLGregorianCalendar value) {
        this.conversionExecutionDateTime = value;
    }

    public PersonPerformingConversionCType getPersonPerformingConversion() {
        return personPerformingConversion;
    }

    public void setPersonPerformingConversion(PersonPerformingConversionCType value) {
        this.personPerformingConversion = value;
    }

}
