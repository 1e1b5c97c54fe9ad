package com.meldetix.podpisuj.desktopapp.commons.cxsd.conversionrecordofelectronicdocumenttopaper;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Registered code type data element with ID
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CodelistDataElementCType", propOrder = {
    "codelist"
})
public class CodelistDataElementCType {

    // This class wraps just one CodelistCType element. That element is mandatory in the schema,
    // but a null value is left out on marshalling and no error is raised here.
    @XmlElement(name = "Codelist", required = true)
    protected CodelistCType codelist;

    /**
     * Classifier/Code
     *
     * @return possible object is {@link CodelistCType }
     *
     */
    public CodelistCType getCodelist() {
        return codelist;
    }

    /**
     * Sets the value of the codelist property.
     *
     * @param value allowed object is {@link CodelistCType }
     *
     */
    public void setCodelist(CodelistCType value) {
        this.codelist = value;
    }

}
