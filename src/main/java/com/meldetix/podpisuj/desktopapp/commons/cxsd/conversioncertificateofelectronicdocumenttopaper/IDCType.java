/*
 * Binds an identifier as a pair. Its kind is given as a code list value in IdentifierType,
 * followed by the identifier itself as a string in IdentifierValue. JAXB maps both fields
 * directly, and both are required in the schema mapping. The setters store values as given, so a
 * caller must set both to produce a complete element.
 */
package com.meldetix.podpisuj.desktopapp.commons.cxsd.conversioncertificateofelectronicdocumenttopaper;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IDCType", propOrder = {
    "identifierType",
    "identifierValue"
})
public class IDCType {

    @XmlElement(name = "IdentifierType", required = true)
    protected CodelistDataElementCType identifierType;
    @XmlElement(name = "IdentifierValue", required = true)
    protected String identifierValue;

    public CodelistDataElementCType getIdentifierType() {
        return identifierType;
    }

    public void setIdentifierType(CodelistDataElementCType value) {
        this.identifierType = value;
    }

    public String getIdentifierValue() {
        return identifierValue;
    }

    public void setIdentifierValue(String value) {
        this.identifierValue = value;
    }

}
