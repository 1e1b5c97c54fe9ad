/*
 * Holds the validation result of one signature as a JAXB-bound data object. Because access is by
 * field, each field maps to a child element named exactly like the field, and the propOrder list
 * fixes the order in which those elements are written. Scalar and date values go through plain
 * setters. Nested results are held as CertificateInfo, Certificates, Revocations, TimestampInfos
 * and Coverage objects, and the one list is reached only through its getter. No method here checks
 * or derives anything; each accessor reads or writes a single field.
 */
package com.meldetix.podpisuj.desktopapp.ades.sw602.cxsd;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * The propOrder entries must match the field names one for one. Renaming a field without updating
 * this list, or leaving a field out of it, makes the JAXB context fail to build. Reordering the
 * list changes the element order in the marshalled XML.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SignatureInfo", propOrder = {
        "index",
        "sid",
        "sigType",
        "counterSignsSignatureSid",
        "signatureFilename",
        "uid",
        "qualification",
        "statusIndication",
        "statusSubindication",
        "message",
        "format",
        "certType",
        "signCert",
        "signingTime",
        "validTo",
        "decisiveMoment",
        "decisiveMomentSource",
        "certPath",
        "revocPath",
        "tstInfos",
        "coverage",
        "hasSigningCertificateV1",
        "hasSigningCertificateV2",
        "emailsFromSAN",
        "sigReason",
        "sigLocation",
        "sigContact",
        "signatureBase64"
})
public class SignatureInfo {

    // A wrapper type, so it can stay null. A null value is left out of the marshalled XML rather
    // than written as zero.
    protected Long index;
    protected String sid;
    protected String sigType;
    protected String counterSignsSignatureSid;
    protected String signatureFilename;
    protected String uid;
    // Marked required in the mapping, but setQualification accepts null. JAXB checks required
    // elements only when a schema is attached for validation, so nothing here stops a null being
    // written out as a missing element. The same holds for the other required fields below.
    @XmlElement(required = true)
    protected String qualification;
    @XmlElement(required = true)
    protected String statusIndication;
    @XmlElement(required = true)
    protected String statusSubindication;
    protected String message;
    @XmlElement(required = true)
    protected String format;
    protected String certType;
    protected CertificateInfo signCert;
    // Mapped to the XML Schema dateTime type, so the calendar is written in its lexical dateTime
    // form. A time zone offset appears only when the calendar has one set, and a null calendar
    // leaves the element out.
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar signingTime;
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar validTo;
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar decisiveMoment;
    protected String decisiveMomentSource;
    protected Certificates certPath;
    protected Revocations revocPath;
    protected TimestampInfos tstInfos;
    protected Coverage coverage;
    // Both flags are primitive booleans, so an unset value reads as false and is always written.
    // When reading, an absent element and an explicit false give the same result.
    protected boolean hasSigningCertificateV1;
    protected boolean hasSigningCertificateV2;
    // Has no setter, so callers fill it through getEmailsFromSAN. Each string becomes its own
    // repeated emailsFromSAN element, with no wrapper element around the group.
    protected List<String> emailsFromSAN;
    protected String sigReason;
    protected String sigLocation;
    protected String sigContact;
    // A plain String: no Base64 encoding or decoding happens in this class, so the caller supplies
    // text that is already encoded.
    protected String signatureBase64;

    public Long getIndex() {
        return index;
    }

    public void setIndex(Long value) {
        this.index = value;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String value) {
        this.sid = value;
    }

    public String getSigType() {
        return sigType;
    }

    public void setSigType(String value) {
        this.sigType = value;
    }

    public String getCounterSignsSignatureSid() {
        return counterSignsSignatureSid;
    }

    public void setCounterSignsSignatureSid(String value) {
        this.counterSignsSignatureSid = value;
    }

    public String getSignatureFilename() {
        return signatureFilename;
    }

    public void setSignatureFilename(String value) {
        this.signatureFilename = value;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String value) {
        this.uid = value;
    }

    public String getQualification() {
        return qualification;
    }

    public void setQualification(String value) {
        this.qualification = value;
    }

    public String getStatusIndication() {
        return statusIndication;
    }

    public void setStatusIndication(String value) {
        this.statusIndication = value;
    }

    public String getStatusSubindication() {
        return statusSubindication;
    }

    public void setStatusSubindication(String value) {
        this.statusSubindication = value;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String value) {
        this.message = value;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String value) {
        this.format = value;
    }

    public String getCertType() {
        return certType;
    }

    public void setCertType(String value) {
        this.certType = value;
    }

    public CertificateInfo getSignCert() {
        return signCert;
    }

    public void setSignCert(CertificateInfo value) {
        this.signCert = value;
    }

    public XMLGregorianCalendar getSigningTime() {
        return signingTime;
    }

    public void setSigningTime(XMLGregorianCalendar value) {
        this.signingTime = value;
    }

    public XMLGregorianCalendar getValidTo() {
        return validTo;
    }

    public void setValidTo(XMLGregorianCalendar value) {
        this.validTo = value;
    }

    public XMLGregorianCalendar getDecisiveMoment() {
        return decisiveMoment;
    }

    public void setDecisiveMoment(XMLGregorianCalendar value) {
        this.decisiveMoment = value;
    }

    public String getDecisiveMomentSource() {
        return decisiveMomentSource;
    }

    public void setDecisiveMomentSource(String value) {
        this.decisiveMomentSource = value;
    }

    public Certificates getCertPath() {
        return certPath;
    }

    public void setCertPath(Certificates value) {
        this.certPath = value;
    }

    public Revocations getRevocPath() {
        return revocPath;
    }

    public void setRevocPath(Revocations value) {
        this.revocPath = value;
    }

    public TimestampInfos getTstInfos() {
        return tstInfos;
    }

    public void setTstInfos(TimestampInfos value) {
        this.tstInfos = value;
    }

    public Coverage getCoverage() {
        return coverage;
    }

    public void setCoverage(Coverage value) {
        this.coverage = value;
    }

    public boolean isHasSigningCertificateV1() {
        return hasSigningCertificateV1;
    }

    public void setHasSigningCertificateV1(boolean value) {
        this.hasSigningCertificateV1 = value;
    }

    public boolean isHasSigningCertificateV2() {
        return hasSigningCertificateV2;
    }

    public void setHasSigningCertificateV2(boolean value) {
        this.hasSigningCertificateV2 = value;
    }

    public List<String> getEmailsFromSAN() {
        // Creates the list on first use so callers never see null. The returned list is the field
        // itself, so adding or removing entries changes what gets marshalled. An empty list writes
        // no elements at all.
        if (emailsFromSAN == null) {
            emailsFromSAN = new ArrayList<>();
        }
        return this.emailsFromSAN;
    }

    public String getSigReason() {
        return sigReason;
    }

    public void setSigReason(String value) {
        this.sigReason = value;
    }

    public String getSigLocation() {
        return sigLocation;
    }

    public void setSigLocation(String value) {
        this.sigLocation = value;
    }

    public String getSigContact() {
        return sigContact;
    }

    public void setSigContact(String value) {
        this.sigContact = value;
    }

    public String getSignatureBase64() {
        return signatureBase64;
    }

    public void setSignatureBase64(String value) {
        this.signatureBase64 = value;
    }
}
