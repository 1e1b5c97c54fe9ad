package com.meldetix.podpisuj.desktopapp.ades.sw602.cxsd;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>Java class for CertificateInfo complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CertificateInfo", propOrder = {
    "uid",
    "order",
    "source",
    "commonName",
    "subject",
    "issuer",
    "serial",
    "notBefore",
    "notAfter",
    "qcType",
    "serviceStatusUri",
    "serviceTypeUri",
    "isAnchor",
    "tslSchemeTerritory",
    "tslSequenceNumber",
    "data"
})
public class CertificateInfo {

    // uid, source, commonName, subject, issuer, serial and both validity dates are required by the
    // schema. They are still null if absent and no schema check runs.
    @XmlElement(required = true)
    protected String uid;
    // A primitive int, so an absent element reads as 0, the same as an explicit 0.
    protected int order;
    @XmlElement(required = true)
    protected String source;
    @XmlElement(required = true)
    protected String commonName;
    @XmlElement(required = true)
    protected String subject;
    @XmlElement(required = true)
    protected String issuer;
    @XmlElement(required = true)
    protected String serial;
    // Schema type date: a calendar date with no time of day.
    @XmlElement(required = true)
    @XmlSchemaType(name = "date")
    protected XMLGregorianCalendar notBefore;
    @XmlElement(required = true)
    @XmlSchemaType(name = "date")
    protected XMLGregorianCalendar notAfter;
    // The fields from here on are optional and are null when their element is absent.
    protected String qcType;
    protected String serviceStatusUri;
    protected String serviceTypeUri;
    // A Boolean object, so null (element absent) stays distinct from false.
    protected Boolean isAnchor;
    protected String tslSchemeTerritory;
    // An Integer object, so an absent sequence number is null rather than 0.
    protected Integer tslSequenceNumber;
    // JAXB maps byte[] to base64Binary, so the element text is decoded into raw bytes on read.
    protected byte[] data;

    /**
     * Gets the value of the uid property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getUid() {
        return uid;
    }

    /**
     * Sets the value of the uid property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setUid(String value) {
        this.uid = value;
    }

    /**
     * Gets the value of the order property.
     * 
     */
    public int getOrder() {
        // Returns 0 both when the element was 0 and when it was missing.
        return order;
    }

    /**
     * Sets the value of the order property.
     * 
     */
    public void setOrder(int value) {
        this.order = value;
    }

    /**
     * Gets the value of the source property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSource() {
        return source;
    }

    /**
     * Sets the value of the source property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSource(String value) {
        this.source = value;
    }

    /**
     * Gets the value of the commonName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCommonName() {
        return commonName;
    }

    /**
     * Sets the value of the commonName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCommonName(String value) {
        this.commonName = value;
    }

    /**
     * Gets the value of the subject property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSubject() {
        return subject;
    }

    /**
     * Sets the value of the subject property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSubject(String value) {
        this.subject = value;
    }

    /**
     * Gets the value of the issuer property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getIssuer() {
        return issuer;
    }

    /**
     * Sets the value of the issuer property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setIssuer(String value) {
        this.issuer = value;
    }

    /**
     * Gets the value of the serial property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSerial() {
        return serial;
    }

    /**
     * Sets the value of the serial property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSerial(String value) {
        this.serial = value;
    }

    /**
     * Gets the value of the notBefore property.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getNotBefore() {
        return notBefore;
    }

    /**
     * Sets the value of the notBefore property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setNotBefore(XMLGregorianCalendar value) {
        this.notBefore = value;
    }

    /**
     * Gets the value of the notAfter property.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getNotAfter() {
        return notAfter;
    }

    /**
     * Sets the value of the notAfter property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setNotAfter(XMLGregorianCalendar value) {
        this.notAfter = value;
    }

    /**
     * Gets the value of the qcType property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getQcType() {
        return qcType;
    }

    /**
     * Sets the value of the qcType property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setQcType(String value) {
        this.qcType = value;
    }

    /**
     * Gets the value of the serviceStatusUri property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getServiceStatusUri() {
        return serviceStatusUri;
    }

    /**
     * Sets the value of the serviceStatusUri property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setServiceStatusUri(String value) {
        this.serviceStatusUri = value;
    }

    /**
     * Gets the value of the serviceTypeUri property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getServiceTypeUri() {
        return serviceTypeUri;
    }

    /**
     * Sets the value of the serviceTypeUri property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setServiceTypeUri(String value) {
        this.serviceTypeUri = value;
    }

    /**
     * Gets the value of the isAnchor property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isIsAnchor() {
        // The getter name comes from the property isAnchor. It returns null when the element is
        // absent.
        return isAnchor;
    }

    /**
     * Sets the value of the isAnchor property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setIsAnchor(Boolean value) {
        this.isAnchor = value;
    }

    /**
     * Gets the value of the tslSchemeTerritory property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTslSchemeTerritory() {
        return tslSchemeTerritory;
    }

    /**
     * Sets the value of the tslSchemeTerritory property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTslSchemeTerritory(String value) {
        this.tslSchemeTerritory = value;
    }

    /**
     * Gets the value of the tslSequenceNumber property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getTslSequenceNumber() {
        return tslSequenceNumber;
    }

    /**
     * Sets the value of the tslSequenceNumber property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setTslSequenceNumber(Integer value) {
        this.tslSequenceNumber = value;
    }

    /**
     * Gets the value of the data property.
     * 
     * @return
     *     possible object is
     *     byte[]
     */
    public byte[] getData() {
        // Returns the stored array itself, not a copy; changing it changes this object.
        return data;
    }

    /**
     * Sets the value of the data property.
     * 
     * @param value
     *     allowed object is
     *     byte[]
     */
    public void setData(byte[] value) {
        // Stores the caller's array without copying it.
        this.data = value;
    }

}
