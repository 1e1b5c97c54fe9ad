/*
 * Binds how a document was authorized: the authorization type and state as code list values, the
 * documents it covers, when it happened and was validated, where, by whom, any time stamps and
 * extra free text. JAXB maps the fields directly in propOrder order, so the XML children appear in
 * that sequence. The two repeating elements, AuthorizedDocument and TimeStamp, have only lazy
 * getters that create and return the live list. The three nested static classes describe one
 * authorizing person, one authorized document name and one time stamp.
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
@XmlType(name = "DocumentAuthorizationCType", propOrder = {
    "authorizationType",
    "authorizationTypeOther",
    "authorizedDocument",
    "authorizationState",
    "authorizationTime",
    "authorizationValidationTime",
    "authorizationLocation",
    "authorizationPerson",
    "timeStamp",
    "otherAuthorizationInfo"
})
public class DocumentAuthorizationCType {

    // Required code list value: a CodelistDataElementCType whose Codelist names the list and the
    // chosen item.
    @XmlElement(name = "AuthorizationType", required = true)
    protected CodelistDataElementCType authorizationType;
    // Optional free-text type. Unlike authorizationType it is not required, so a null value simply
    // leaves the element out.
    @XmlElement(name = "AuthorizationTypeOther")
    protected String authorizationTypeOther;
    // Required repeating element; callers add AuthorizedDocument entries through
    // getAuthorizedDocument.
    @XmlElement(name = "AuthorizedDocument", required = true)
    protected List<AuthorizedDocument> authorizedDocument;
    @XmlElement(name = "AuthorizationState", required = true)
    protected CodelistDataElementCType authorizationState;
    // AuthorizationTime is optional, while AuthorizationValidationTime below is required; both
    // marshal as xs:dateTime through @XmlSchemaType.
    @XmlElement(name = "AuthorizationTime")
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar authorizationTime;
    @XmlElement(name = "AuthorizationValidationTime", required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar authorizationValidationTime;
    // Location is a plain required string with no format constraint in this mapping.
    @XmlElement(name = "AuthorizationLocation", required = true)
    protected String authorizationLocation;
    @XmlElement(name = "AuthorizationPerson", required = true)
    protected AuthorizationPerson authorizationPerson;
    // Optional repeating element; when the list is null or empty, no TimeStamp elements are
    // written.
    @XmlElement(name = "TimeStamp")
    protected List<TimeStamp> timeStamp;
    @XmlElement(name = "OtherAuthorizationInfo")
    protected String otherAuthorizationInfo;

    public CodelistDataElementCType getAuthorizationType() {
        return authorizationType;
    }

    public void setAuthorizationType(CodelistDataElementCType value) {
        this.authorizationType = value;
    }

    public String getAuthorizationTypeOther() {
        return authorizationTypeOther;
    }

    public void setAuthorizationTypeOther(String value) {
        this.authorizationTypeOther = value;
    }

    // Creates the list on the first call and keeps it in the field, so the returned list is the
    // one JAXB marshals; there is no setter to replace it.
    public List<AuthorizedDocument> getAuthorizedDocument() {
        if (authorizedDocument == null) {
            authorizedDocument = new ArrayList<>();
        }
        return this.authorizedDocument;
    }

    public CodelistDataElementCType getAuthorizationState() {
        return authorizationState;
    }

    public void setAuthorizationState(CodelistDataElementCType value) {
        this.authorizationState = value;
    }

    public XMLGregorianCalendar getAuthorizationTime() {
        return authorizationTime;
    }

    public void setAuthorizationTime(XMLGregorianCalendar value) {
        this.authorizationTime = value;
    }

    public XMLGregorianCalendar getAuthorizationValidationTime() {
        return authorizationValidationTime;
    }

    public void setAuthorizationValidationTime(XMLGregorianCalendar value) {
        this.authorizationValidationTime = value;
    }

    public String getAuthorizationLocation() {
        return authorizationLocation;
    }

    public void setAuthorizationLocation(String value) {
        this.authorizationLocation = value;
    }

    public AuthorizationPerson getAuthorizationPerson() {
        return authorizationPerson;
    }

    public void setAuthorizationPerson(AuthorizationPerson value) {
        this.authorizationPerson = value;
    }

    // Same lazy pattern as getAuthorizedDocument: on a new object it returns an empty list, and
    // later calls share that list.
    public List<TimeStamp> getTimeStamp() {
        if (timeStamp == null) {
            timeStamp = new ArrayList<>();
        }
        return this.timeStamp;
    }

    public String getOtherAuthorizationInfo() {
        return otherAuthorizationInfo;
    }

    public void setOtherAuthorizationInfo(String value) {
        this.otherAuthorizationInfo = value;
    }

    // Anonymous type for AuthorizationPerson. PersonID is required, while Mandant and Mandate are
    // optional strings written after it, in that order, when they are set.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "personID",
        "mandant",
        "mandate"
    })
    public static class AuthorizationPerson {

        @XmlElement(name = "PersonID", required = true)
        protected String personID;
        @XmlElement(name = "Mandant")
        protected String mandant;
        @XmlElement(name = "Mandate")
        protected String mandate;

        public String getPersonID() {
            return personID;
        }

        public void setPersonID(String value) {
            this.personID = value;
        }

        public String getMandant() {
            return mandant;
        }

        public void setMandant(String value) {
            this.mandant = value;
        }

        public String getMandate() {
            return mandate;
        }

        public void setMandate(String value) {
            this.mandate = value;
        }

    }

    // Anonymous wrapper, so each authorized document appears as its own AuthorizedDocument element
    // holding one AuthorizedDocumentName.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "authorizedDocumentName"
    })
    public static class AuthorizedDocument {

        @XmlElement(name = "AuthorizedDocumentName", required = true)
        protected String authorizedDocumentName;

        public String getAuthorizedDocumentName() {
            return authorizedDocumentName;
        }

        public void setAuthorizedDocumentName(String value) {
            this.authorizedDocumentName = value;
        }

    }

    // Anonymous type for one TimeStamp entry. All five children are required, with type and state
    // given as code list values and both times as xs:dateTime.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "timeStampType",
        "timeStampState",
        "timeStampCreated",
        "timeStampPublisher",
        "timeStampValidationTime"
    })
    public static class TimeStamp {

        // Type and state reuse the code list wrapper, so each holds a list code plus one item.
        @XmlElement(name = "TimeStampType", required = true)
        protected CodelistDataElementCType timeStampType;
        @XmlElement(name = "TimeStampState", required = true)
        protected CodelistDataElementCType timeStampState;
        // Creation time and validation time are separate calendars, each set on its own.
        @XmlElement(name = "TimeStampCreated", required = true)
        @XmlSchemaType(name = "dateTime")
        protected XMLGregorianCalendar timeStampCreated;
        @XmlElement(name = "TimeStampPublisher", required = true)
        protected String timeStampPublisher;
        @XmlElement(name = "TimeStampValidationTime", required = true)
        @XmlSchemaType(name = "dateTime")
        protected XMLGregorianCalendar timeStampValidationTime;

        public CodelistDataElementCType getTimeStampType() {
            return timeStampType;
        }

        public void setTimeStampType(CodelistDataElementCType value) {
            this.timeStampType = value;
        }

        public CodelistDataElementCType getTimeStampState() {
            return timeStampState;
        }

        public void setTimeStampState(CodelistDataElementCType value) {
            this.timeStampState = value;
        }

        public XMLGregorianCalendar getTimeStampCreated() {
            return timeStampCreated;
        }

        public void setTimeStampCreated(XMLGregorianCalendar value) {
            this.timeStampCreated = value;
        }

        public String getTimeStampPublisher() {
            return timeStampPublisher;
        }

        public void setTimeStampPublisher(String value) {
            this.timeStampPublisher = value;
        }
        
        public XMLGregorianCalendar getTimeStampValidationTime() {
            return timeStampValidationTime;
        }
        
        public void setTimeStampValidationTime(XMLGregorianCalendar value) {
            this.timeStampValidationTime = value;
        }
    }
}
