/*
 * Binds a code list reference: the code of the list and one item from it, written as CodelistCode
 * and then CodelistItem. JAXB maps the fields directly. Both are required in the schema mapping,
 * but nothing in this class rejects null values.
 */
package com.meldetix.podpisuj.desktopapp.commons.cxsd.conversioncertificateofelectronicdocumenttopaper;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CodelistCType", propOrder = {
    "codelistCode",
    "codelistItem"
})
public class CodelistCType {

    @XmlElement(name = "CodelistCode", required = true)
    protected String codelistCode;
    // Holds a single item rather than a list, so one CodelistCType carries exactly one chosen
    // entry.
    @XmlElement(name = "CodelistItem", required = true)
    protected CodelistItemCType codelistItem;

    public String getCodelistCode() {
        return codelistCode;
    }

    public void setCodelistCode(String value) {
        this.codelistCode = value;
    }

    public CodelistItemCType getCodelistItem() {
        return codelistItem;
    }

    public void setCodelistItem(CodelistItemCType value) {
        this.codelistItem = value;
    }

}
