package com.meldetix.podpisuj.desktopapp.commons.cxsd.conversionrecordofelectronicdocumenttopaper;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Classifier/Code.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CodelistCType", propOrder = {
    "codelistCode",
    "codelistItem"
})
public class CodelistCType {

    // Field access binds these fields directly, and propOrder names them by their Java names, so
    // renaming a field without also changing propOrder stops the JAXB context from being created.
    // Both elements are mandatory in the schema, but marshalling does not check this and leaves
    // out a null field.
    @XmlElement(name = "CodelistCode", required = true)
    protected String codelistCode;
    @XmlElement(name = "CodelistItem", required = true)
    protected CodelistItemCType codelistItem;

    /**
     * Name, reference or abbreviation of the registered classifier or codelist
     *
     * @return possible object is {@link String }
     *
     */
    public String getCodelistCode() {
        return codelistCode;
    }

    /**
     * Sets the value of the codelistCode property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setCodelistCode(String value) {
        this.codelistCode = value;
    }

    /**
     * Code/item in the codelist or classification scheme
     *
     * @return possible object is {@link CodelistItemCType }
     *
     */
    public CodelistItemCType getCodelistItem() {
        return codelistItem;
    }

    /**
     * Sets the value of the codelistItem property.
     *
     * @param value allowed object is {@link CodelistItemCType }
     *
     */
    public void setCodelistItem(CodelistItemCType value) {
        this.codelistItem = value;
    }

}
