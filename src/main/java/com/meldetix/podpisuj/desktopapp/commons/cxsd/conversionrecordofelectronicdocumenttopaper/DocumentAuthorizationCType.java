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
 * Document Authorization
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DocumentAuthorizationCType", propOrder = {
    "authorizationType",
    "authorizedDocument",
    "authorizationState",
    "authorizationTime",
    "electronicSignature",
    "validityVerificationResult",
    "authorizationValidationTime",
    "authorizationLocation",
    "authorizationPerson",
    "timeStamp",
    "otherAuthorizationInfo"
})
public class DocumentAuthorizationCType {

    // Holds one authorization of an original document: the documents it covers, when it was made,
    // how it was checked and who made it. Field access together with propOrder fixes the element
    // order, so a new field must also go into propOrder at the place the schema sequence expects.
    @XmlElement(name = "AuthorizationType", required = true)
    protected String authorizationType;
    // This list is mandatory and repeatable, and it can only be filled through
    // getAuthorizedDocument(). An empty list writes no AuthorizedDocument element.
    @XmlElement(name = "AuthorizedDocument", required = true)
    protected List<AuthorizedDocument> authorizedDocument;
    // These are plain strings with no restriction in this class, and any value is written as
    // given. A null leaves the element out even though the schema requires it.
    @XmlElement(name = "AuthorizationState", required = true)
    protected String authorizationState;
    // This is the signing time. The verification time below is kept separately. Both print as
    // xs:dateTime and need full date and time fields set.
    @XmlElement(name = "AuthorizationTime", required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar authorizationTime;
    // This element has no required flag, so null is the normal way to leave it out.
    @XmlElement(name = "ElectronicSignature")
    protected String electronicSignature;
    // This required text holds the outcome of checking the signature. It is only stored here,
    // never computed.
    @XmlElement(name = "ValidityVerificationResult", required = true)
    protected String validityVerificationResult;
    // This is when the check recorded above took place, which is separate from authorizationTime.
    // Nothing here orders or compares the two instants.
    @XmlElement(name = "AuthorizationValidationTime", required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar authorizationValidationTime;
    @XmlElement(name = "AuthorizationLocation", required = true)
    protected String authorizationLocation;
    // This is an anonymous nested type declared below. It has no global schema name and appears
    // only inside this element.
    @XmlElement(name = "AuthorizationPerson", required = true)
    protected AuthorizationPerson authorizationPerson;
    // This element is optional and repeatable. An authorization without a time stamp keeps an
    // empty list, which marshals to nothing.
    @XmlElement(name = "TimeStamp")
    protected List<TimeStamp> timeStamp;
    // This is optional free text, and null leaves it out of the output.
    @XmlElement(name = "OtherAuthorizationInfo")
    protected String otherAuthorizationInfo;

    /**
     * Gets the value of the authorizationType property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getAuthorizationType() {
        return authorizationType;
    }

    /**
     * Sets the value of the authorizationType property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setAuthorizationType(String value) {
        this.authorizationType = value;
    }

    /**
     * Gets the value of the authorizedDocument property.
     *
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the authorizedDocument property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getAuthorizedDocument().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link AuthorizedDocument }
     *
     *
     */
    public List<AuthorizedDocument> getAuthorizedDocument() {
        // The list is created lazily, so callers never see null. It is live, so items added after
        // this call still appear when the object is marshalled.
        if (authorizedDocument == null) {
            authorizedDocument = new ArrayList<AuthorizedDocument>();
        }
        return this.authorizedDocument;
    }

    /**
     * Information about the authorization state of an authorizable document
     *
     * @return possible object is {@link String }
     *
     */
    public String getAuthorizationState() {
        return authorizationState;
    }

    /**
     * Sets the value of the authorizationState property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setAuthorizationState(String value) {
        this.authorizationState = value;
    }

    /**
     * Date and time of signing of electronic document
     *
     * @return possible object is {@link XMLGregorianCalendar }
     *
     */
    public XMLGregorianCalendar getAuthorizationTime() {
        return authorizationTime;
    }

    /**
     * Sets the value of the authorizationTime property.
     *
     * @param value allowed object is {@link XMLGregorianCalendar }
     *
     */
    public void setAuthorizationTime(XMLGregorianCalendar value) {
        this.authorizationTime = value;
    }

    /**
     * Gets the value of the electronicSignature property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getElectronicSignature() {
        return electronicSignature;
    }

    /**
     * Sets the value of the electronicSignature property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setElectronicSignature(String value) {
        this.electronicSignature = value;
    }

    /**
     * Result of verification of validity of electronic signature
     *
     * @return possible object is {@link String }
     *
     */
    public String getValidityVerificationResult() {
        return validityVerificationResult;
    }

    /**
     * Sets the value of the validityVerificationResult property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setValidityVerificationResult(String value) {
        this.validityVerificationResult = value;
    }

    /**
     * Date and time of verification of validity of electronic signature
     *
     * @return possible object is {@link XMLGregorianCalendar }
     *
     */
    public XMLGregorianCalendar getAuthorizationValidationTime() {
        return authorizationValidationTime;
    }

    /**
     * Sets the value of the authorizationValidationTime property.
     *
     * @param value allowed object is {@link XMLGregorianCalendar }
     *
     */
    public void setAuthorizationValidationTime(XMLGregorianCalendar value) {
        this.authorizationValidationTime = value;
    }

    /**
     * Gets the value of the authorizationLocation property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getAuthorizationLocation() {
        return authorizationLocation;
    }

    /**
     * Sets the value of the authorizationLocation property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setAuthorizationLocation(String value) {
        this.authorizationLocation = value;
    }

    /**
     * Person authorizing the document
     *
     * @return possible object is {@link AuthorizationPerson }
     *
     */
    public AuthorizationPerson getAuthorizationPerson() {
        return authorizationPerson;
    }

    /**
     * Sets the value of the authorizationPerson property.
     *
     * @param value allowed object is {@link AuthorizationPerson }
     *
     */
    public void setAuthorizationPerson(AuthorizationPerson value) {
        this.authorizationPerson = value;
    }

    /**
     * Gets the value of the timeStamp property.
     *
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the timeStamp property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getTimeStamp().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link TimeStamp }
     *
     *
     */
    public List<TimeStamp> getTimeStamp() {
        // This follows the same lazy pattern. Calling the getter creates an empty list, but an
        // empty list still writes no TimeStamp element.
        if (timeStamp == null) {
            timeStamp = new ArrayList<TimeStamp>();
        }
        return this.timeStamp;
    }

    /**
     * Gets the value of the otherAuthorizationInfo property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getOtherAuthorizationInfo() {
        return otherAuthorizationInfo;
    }

    /**
     * Sets the value of the otherAuthorizationInfo property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setOtherAuthorizationInfo(String value) {
        this.otherAuthorizationInfo = value;
    }

    /**
     * Person authorizing the document
     *
     *
     * <p>
     * Java class for anonymous complex type.
     *
     * <p>
     * The following schema fragment specifies the expected content contained
     * within this class.
     *
     * <pre>
     * &lt;complexType&gt;
     *   &lt;complexContent&gt;
     *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
     *       &lt;sequence&gt;
     *         &lt;element name="PersonID" type="{https://data.gov.sk/id/ComplexDataType/1.0}IDCType/$identifierValue"/&gt;
     *         &lt;element name="Mandant" type="{https://data.gov.sk/id/ComplexDataType/1.0}legalSubjectCType/$fullName" minOccurs="0"/&gt;
     *         &lt;element name="Mandate" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
     *       &lt;/sequence&gt;
     *     &lt;/restriction&gt;
     *   &lt;/complexContent&gt;
     * &lt;/complexType&gt;
     * </pre>
     *
     *
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "personID",
        "mandant",
        "mandate"
    })
    public static class AuthorizationPerson {

        // Only PersonID is required here. The schema fragment above types it as the identifier
        // value of an IDCType, so only that value string is held, not a full IDCType with its
        // identifier type.
        @XmlElement(name = "PersonID", required = true)
        protected String personID;
        // Mandant and Mandate are both optional, and a null leaves each one out. Mandant holds
        // only the full name named in the fragment, as a plain string.
        @XmlElement(name = "Mandant")
        protected String mandant;
        @XmlElement(name = "Mandate")
        protected String mandate;

        /**
         * Gets the value of the personID property.
         *
         * @return possible object is {@link String }
         *
         */
        public String getPersonID() {
            return personID;
        }

        /**
         * Sets the value of the personID property.
         *
         * @param value allowed object is {@link String }
         *
         */
        public void setPersonID(String value) {
            this.personID = value;
        }

        /**
         * Gets the value of the mandant property.
         *
         * @return possible object is {@link String }
         *
         */
        public String getMandant() {
            return mandant;
        }

        /**
         * Sets the value of the mandant property.
         *
         * @param value allowed object is {@link String }
         *
         */
        public void setMandant(String value) {
            this.mandant = value;
        }

        /**
         * Gets the value of the mandate property.
         *
         * @return possible object is {@link String }
         *
         */
        public String getMandate() {
            return mandate;
        }

        /**
         * Sets the value of the mandate property.
         *
         * @param value allowed object is {@link String }
         *
         */
        public void setMandate(String value) {
            this.mandate = value;
        }

    }

    /**
     * Authorizable document reference
     *
     *
     * <p>
     * Java class for anonymous complex type.
     *
     * <p>
     * The following schema fragment specifies the expected content contained
     * within this class.
     *
     * <pre>
     * &lt;complexType&gt;
     *   &lt;complexContent&gt;
     *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
     *       &lt;sequence&gt;
     *         &lt;element name="AuthorizedDocumentName" type="{https://data.gov.sk/id/ComplexDataType/1.0}textCType/$text"/&gt;
     *       &lt;/sequence&gt;
     *     &lt;/restriction&gt;
     *   &lt;/complexContent&gt;
     * &lt;/complexType&gt;
     * </pre>
     *
     *
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "authorizedDocumentName"
    })
    public static class AuthorizedDocument {

        // This type wraps one required name string. Each document the authorization covers needs
        // its own instance in the parent's list.
        @XmlElement(name = "AuthorizedDocumentName", required = true)
        protected String authorizedDocumentName;

        /**
         * Gets the value of the authorizedDocumentName property.
         *
         * @return possible object is {@link String }
         *
         */
        public String getAuthorizedDocumentName() {
            return authorizedDocumentName;
        }

        /**
         * Sets the value of the authorizedDocumentName property.
         *
         * @param value allowed object is {@link String }
         *
         */
        public void setAuthorizedDocumentName(String value) {
            this.authorizedDocumentName = value;
        }

    }

    /**
     * Information about the time stamp of the document for which the conversion
     * records were created
     *
     *
     * <p>
     * Java class for anonymous complex type.
     *
     * <p>
     * The following schema fragment specifies the expected content contained
     * within this class.
     *
     * <pre>
     * &lt;complexType&gt;
     *   &lt;complexContent&gt;
     *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
     *       &lt;sequence&gt;
     *         &lt;element name="TimeStampType" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
     *         &lt;element name="TimeStampState" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
     *         &lt;element name="TimeStampCreated" type="{http://www.w3.org/2001/XMLSchema}dateTime"/&gt;
     *         &lt;element name="TimeStampPublisher" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
     *         &lt;element name="TimeStampValidationTime" type="{http://www.w3.org/2001/XMLSchema}dateTime"/&gt;
     *       &lt;/sequence&gt;
     *     &lt;/restriction&gt;
     *   &lt;/complexContent&gt;
     * &lt;/complexType&gt;
     * </pre>
     *
     *
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "timeStampType",
        "timeStampState",
        "timeStampCreated",
        "timeStampPublisher",
        "timeStampValidationTime"
    })
    public static class TimeStamp {

        // All five time stamp elements are required, but nothing here checks them, so an unset
        // field is left out. propOrder must keep the sequence given in the schema fragment above.
        @XmlElement(name = "TimeStampType", required = true)
        protected String timeStampType;
        @XmlElement(name = "TimeStampState", required = true)
        protected String timeStampState;
        // This records when the stamp was created, while timeStampValidationTime records when it
        // was checked. Both print as xs:dateTime and need full date and time fields set.
        @XmlElement(name = "TimeStampCreated", required = true)
        @XmlSchemaType(name = "dateTime")
        protected XMLGregorianCalendar timeStampCreated;
        @XmlElement(name = "TimeStampPublisher", required = true)
        protected String timeStampPublisher;
        @XmlElement(name = "TimeStampValidationTime", required = true)
        @XmlSchemaType(name = "dateTime")
        protected XMLGregorianCalendar timeStampValidationTime;

        /**
         * Gets the value of the timeStampType property.
         *
         * @return possible object is {@link String }
         *
         */
        public String getTimeStampType() {
            return timeStampType;
        }

        /**
         * Sets the value of the timeStampType property.
         *
         * @param value allowed object is {@link String }
         *
         */
        public void setTimeStampType(String value) {
            this.timeStampType = value;
        }

        /**
         * Gets the value of the timeStampState property.
         *
         * @return possible object is {@link String }
         *
         */
        public String getTimeStampState() {
            return timeStampState;
        }

        /**
         * Sets the value of the timeStampState property.
         *
         * @param value allowed object is {@link String }
         *
         */
        public void setTimeStampState(String value) {
            this.timeStampState = value;
        }

        /**
         * Gets the value of the timeStampCreated property.
         *
         * @return possible object is {@link XMLGregorianCalendar }
         *
         */
        public XMLGregorianCalendar getTimeStampCreated() {
            return timeStampCreated;
        }

        /**
         * Sets the value of the timeStampCreated property.
         *
         * @param value allowed object is {@link XMLGregorianCalendar }
         *
         */
        public void setTimeStampCreated(XMLGregorianCalendar value) {
            this.timeStampCreated = value;
        }

        /**
         * Gets the value of the timeStampPublisher property.
         *
         * @return possible object is {@link String }
         *
         */
        public String getTimeStampPublisher() {
            return timeStampPublisher;
        }

        /**
         * Sets the value of the timeStampPublisher property.
         *
         * @param value allowed object is {@link String }
         *
         */
        public void setTimeStampPublisher(String value) {
            this.timeStampPublisher = value;
        }

        /**
         * Gets the value of the timeStampValidationTime property.
         *
         * @return possible object is {@link XMLGregorianCalendar }
         *
         */
        public XMLGregorianCalendar getTimeStampValidationTime() {
            return timeStampValidationTime;
        }

        /**
         * Sets the value of the timeStampValidationTime property.
         *
         * @param value allowed object is {@link XMLGregorianCalendar }
         *
         */
        public void setTimeStampValidationTime(XMLGregorianCalendar value) {
            this.timeStampValidationTime = value;
        }

    }

}
