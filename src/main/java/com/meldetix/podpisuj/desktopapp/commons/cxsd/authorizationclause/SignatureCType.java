/*
 * Binds the SignatureCType complex type: who authorized the signature and, inside Mandate, the
 * authorization text and the represented person's name and identifier. JAXB reads and writes the
 * protected fields directly, in the order given by each propOrder. The getters and setters only
 * expose those fields to Java callers. Mandate and its nested RepresentedPersonData are anonymous
 * types, so they exist only as children of their enclosing element.
 */
package com.meldetix.podpisuj.desktopapp.commons.cxsd.authorizationclause;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SignatureCType", propOrder = {
    "authorizedBy",
    "mandate"
})
public class SignatureCType {

    @XmlElement(name = "AuthorizedBy", required = true)
    protected String authorizedBy;
    // required together with nillable means a null mandate is marshalled as an empty Mandate
    // element marked xsi:nil instead of being dropped.
    @XmlElement(name = "Mandate", required = true, nillable = true)
    protected SignatureCType.Mandate mandate;

    
    public String getAuthorizedBy() {
        return authorizedBy;
    }
    
    public void setAuthorizedBy(String value) {
        this.authorizedBy = value;
    }

    
    public SignatureCType.Mandate getMandate() {
        return mandate;
    }
   
    public void setMandate(SignatureCType.Mandate value) {
        this.mandate = value;
    }

    // name = "" makes this an anonymous type tied to the Mandate element; it has no schema type
    // name of its own.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "authorization",
        "representedPersonData"
    })
    public static class Mandate {

        // Also nillable, so a null authorization is written as a nil Authorization element before
        // RepresentedPersonData.
        @XmlElement(name = "Authorization", required = true, nillable = true)
        protected String authorization;
        @XmlElement(name = "RepresentedPersonData", required = true, nillable = true)
        protected SignatureCType.Mandate.RepresentedPersonData representedPersonData;

        
        public String getAuthorization() {
            return authorization;
        }

        
        public void setAuthorization(String value) {
            this.authorization = value;
        }

        
        public SignatureCType.Mandate.RepresentedPersonData getRepresentedPersonData() {
            return representedPersonData;
        }

        
        public void setRepresentedPersonData(SignatureCType.Mandate.RepresentedPersonData value) {
            this.representedPersonData = value;
        }

        // Unlike the nillable fields above, these two strings are not nillable, so a null value
        // leaves that element out of the output.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "representedPersonName",
            "representedPersonIdentifier"
        })
        public static class RepresentedPersonData {
            @XmlElement(name = "RepresentedPersonName", required = true)
            protected String representedPersonName;
            @XmlElement(name = "RepresentedPersonIdentifier", required = true)
            protected String representedPersonIdentifier;

            public String getRepresentedPersonName() {
                return representedPersonName;
            }

            public void setRepresentedPersonName(String value) {
                this.representedPersonName = value;
            }

            public String getRepresentedPersonIdentifier() {
                return representedPersonIdentifier;
            }

            public void setRepresentedPersonIdentifier(String value) {
                this.representedPersonIdentifier = value;
            }

        }

    }

}
