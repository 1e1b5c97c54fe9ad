/*
 * Holds the top-level result of validating one document, bound with JAXB. Document facts such as
 * name, sizes, type and hash sit beside an overall message and status, the ValidationProperties
 * that were used, and a SignatureInfos holder with one SignatureInfo per result. Signature data
 * flows down from here into SignatureInfo, TimestampInfos and their nested types. The class has no
 * XmlRootElement annotation, so marshalling an instance directly requires wrapping it in a
 * JAXBElement that supplies an element name.
 */
package com.meldetix.podpisuj.desktopapp.ades.sw602.cxsd;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * propOrder must list every field by its field name, and the XML carries the elements in exactly
 * this order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ValidationReport", propOrder = {
        "creationDate",
        "documentName",
        "documentSize",
        "externalSignatureSize",
        "externalSignatureName",
        "docType",
        "expiration",
        "docDataHash",
        "docDataHashAlg",
        "hasExternalSignature",
        "pdfVersion",
        "pdfNumOfPages",
        "validationMessage",
        "validationStatus",
        "validationProperties",
        "sigInfos"
})
public class ValidationReport {

    @XmlElement(required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar creationDate;
    @XmlElement(required = true)
    protected String documentName;
    // Both sizes are primitive ints, so they default to 0 and are always written. A report with no
    // external signature therefore still carries externalSignatureSize with the value 0.
    protected int documentSize;
    protected int externalSignatureSize;
    protected String externalSignatureName;
    @XmlElement(required = true)
    protected String docType;
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar expiration;
    protected String docDataHash;
    protected String docDataHashAlg;
    // Primitive boolean, so it defaults to false and is always written.
    protected boolean hasExternalSignature;
    protected String pdfVersion;
    // These wrapper types may be null, and null values are omitted from the XML. validationStatus
    // is a bare number whose meaning this class does not define.
    protected Integer pdfNumOfPages;
    protected String validationMessage;
    protected Integer validationStatus;
    // Required in the mapping, yet the setters accept null. The requirement is checked only when a
    // schema is used for validation.
    @XmlElement(required = true)
    protected ValidationProperties validationProperties;
    // Unlike the lists inside the holder classes, this reference is not created lazily.
    // getSigInfos returns null until setSigInfos is called, so callers must set a SignatureInfos
    // before adding entries through it.
    @XmlElement(required = true)
    protected SignatureInfos sigInfos;

    public XMLGregorianCalendar getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(XMLGregorianCalendar value) {
        this.creationDate = value;
    }

    public String getDocumentName() {
        return documentName;
    }

    public void setDocumentName(String value) {
        this.documentName = value;
    }

    public int getDocumentSize() {
        return documentSize;
    }

    public void setDocumentSize(int value) {
        this.documentSize = value;
    }

    public int getExternalSignatureSize() {
        return externalSignatureSize;
    }

    public void setExternalSignatureSize(int value) {
        this.externalSignatureSize = value;
    }

    public String getExternalSignatureName() {
        return externalSignatureName;
    }

    public void setExternalSignatureName(String value) {
        this.externalSignatureName = value;
    }

    public String getDocType() {
        return docType;
    }

    public void setDocType(String value) {
        this.docType = value;
    }

    public XMLGregorianCalendar getExpiration() {
        return expiration;
    }

    public void setExpiration(XMLGregorianCalendar value) {
        this.expiration = value;
    }

    public String getDocDataHash() {
        return docDataHash;
    }

    public void setDocDataHash(String value) {
        this.docDataHash = value;
    }

    public String getDocDataHashAlg() {
        return docDataHashAlg;
    }

    public void setDocDataHashAlg(String value) {
        this.docDataHashAlg = value;
    }

    public boolean isHasExternalSignature() {
        return hasExternalSignature;
    }

    public void setHasExternalSignature(boolean value) {
        this.hasExternalSignature = value;
    }

    public String getPdfVersion() {
        return pdfVersion;
    }

    public void setPdfVersion(String value) {
        this.pdfVersion = value;
    }

    public Integer getPdfNumOfPages() {
        return pdfNumOfPages;
    }

    public void setPdfNumOfPages(Integer value) {
        this.pdfNumOfPages = value;
    }

    public String getValidationMessage() {
        return validationMessage;
    }

    public void setValidationMessage(String value) {
        this.validationMessage = value;
    }

    public Integer getValidationStatus() {
        return validationStatus;
    }

    public void setValidationStatus(Integer value) {
        this.validationStatus = value;
    }

    public ValidationProperties getValidationProperties() {
        return validationProperties;
    }

    public void setValidationProperties(ValidationProperties value) {
        this.validationProperties = value;
    }

    public SignatureInfos getSigInfos() {
        return sigInfos;
    }

    public void setSigInfos(SignatureInfos value) {
        this.sigInfos = value;
    }
}
