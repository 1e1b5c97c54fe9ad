/*
 * Holds the validation result of one timestamp as a JAXB-bound data object. It uses the same
 * field-to-element mapping as SignatureInfo for the shared status, certificate, time and path
 * fields, and adds the generation time and an archive flag. Each accessor reads or writes one
 * field with no checks, and propOrder fixes the element order.
 */
package com.meldetix.podpisuj.desktopapp.ades.sw602.cxsd;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Any field added to this class must also be listed in propOrder, or the JAXB context will not
 * build. The order of this list is the order in which the elements appear in the XML.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TimestampInfo", propOrder = {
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
        "generatedTime",
        "isArchiveTimestamp"
})
public class TimestampInfo {

    protected String uid;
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
    // Written in XML Schema dateTime form. It may stay null, in which case the element is left
    // out.
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar signingTime;
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar validTo;
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar decisiveMoment;
    protected String decisiveMomentSource;
    protected Certificates certPath;
    protected Revocations revocPath;
    // The only dateTime field marked required. As with the other required fields, setGeneratedTime
    // still accepts null, and the requirement is checked only under schema validation.
    @XmlElement(required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar generatedTime;
    // Primitive, so it defaults to false and is always written. JAXB takes the element name from
    // the field, isArchiveTimestamp, while the accessors carry a doubled prefix,
    // isIsArchiveTimestamp. With field access, the accessor names have no effect on the XML.
    protected boolean isArchiveTimestamp;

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

    public XMLGregorianCalendar getGeneratedTime() {
        return generatedTime;
    }

    public void setGeneratedTime(XMLGregorianCalendar value) {
        this.generatedTime = value;
    }

    public boolean isIsArchiveTimestamp() {
        return isArchiveTimestamp;
    }

    public void setIsArchiveTimestamp(boolean value) {
        this.isArchiveTimestamp = value;
    }
}
