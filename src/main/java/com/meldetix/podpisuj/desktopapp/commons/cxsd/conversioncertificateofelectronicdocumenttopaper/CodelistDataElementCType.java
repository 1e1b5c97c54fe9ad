/*
 * Wraps a single CodelistCType in a Codelist child element, so that other types such as IDCType
 * and DocumentAuthorizationCType can hold a code list value as one field; JAXB reads the field
 * directly.
 */
package com.meldetix.podpisuj.desktopapp.commons.cxsd.conversioncertificateofelectronicdocumenttopaper;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CodelistDataElementCType", propOrder = {
    "codelist"
})
public class CodelistDataElementCType {

    @XmlElement(name = "Codelist", required = true)
    protected CodelistCType codelist;

    public CodelistCType getCodelist() {
        return codelist;
    }

    public void setCodelist(CodelistCType value) {
        this.codelist = value;
    }

}
