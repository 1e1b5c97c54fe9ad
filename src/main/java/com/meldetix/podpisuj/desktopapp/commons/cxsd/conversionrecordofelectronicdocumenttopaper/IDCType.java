package com.meldetix.podpisuj.desktopapp.commons.cxsd.conversionrecordofelectronicdocumenttopaper;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Identifier
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IDCType", propOrder = {
    "identifierType",
    "identifierValue"
})
public class IDCType {

    // An identifier is a pair: a codelist entry that gives the kind of identifier, and the value
    // itself. The value only has meaning together with its type. Both are required, and neither
    // setter checks for null.
    @XmlElement(name = "IdentifierType", required = true)
    protected CodelistDataElementCType identifierType;
    @XmlElement(name = "IdentifierValue", required = true)
    protected String identifierValue;

    /**
     * Identifier type Identifier type according to the classification scheme
     *
     * @return possible object is {@link CodelistDataElementCType }
     *
     */
    public CodelistDataElementCType getIdentifierType() {
        return identifierType;
    }

    /**
     * Sets the value of the identifierType property.
     *
     * @param value allowed object is {@link CodelistDataElementCType }
     *
     */
    public void setIdentifierType(CodelistDataElementCType value) {
        this.identifierType = value;
    }

    /**
     * Identifier of an object determined by type. Value of the identifier of an
     * object.
     *
     * @return possible object is {@link String }
     *
     */
    public String getIdentifierValue() {
        return identifierValue;
    }

    /**
     * Sets the value of the identifierValue property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setIdentifierValue(String value) {
        this.identifierValue = value;
    }

}
