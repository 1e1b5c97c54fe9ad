package com.meldetix.podpisuj.desktopapp.commons.cxsd.conversionrecordofelectronicdocumenttopaper;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * Authorization of Original Document
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OriginalDocumentAuthorizationCType", propOrder = {
    "originalDocumentAuthorizationOccurance",
    "originalDocumentAuthorization"
})
public class OriginalDocumentAuthorizationCType {

    // This is a primitive boolean, so an unset flag marshals as false instead of being left out.
    // The flag is stored apart from the list below, and nothing here sets it from whether the list
    // has entries.
    @XmlElement(name = "OriginalDocumentAuthorizationOccurance")
    protected boolean originalDocumentAuthorizationOccurance;
    // This list is optional and repeatable, and an empty list writes nothing. Its element has the
    // same name as the list that holds this type in the parent record.
    @XmlElement(name = "OriginalDocumentAuthorization")
    protected List<DocumentAuthorizationCType> originalDocumentAuthorization;

    /**
     * Information about whether (True/False) a particular original document is
     * signed
     *
     */
    public boolean isOriginalDocumentAuthorizationOccurance() {
        return originalDocumentAuthorizationOccurance;
    }

    /**
     * Sets the value of the originalDocumentAuthorizationOccurance property.
     *
     */
    public void setOriginalDocumentAuthorizationOccurance(boolean value) {
        this.originalDocumentAuthorizationOccurance = value;
    }

    /**
     * Gets the value of the originalDocumentAuthorization property.
     *
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the originalDocumentAuthorization property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getOriginalDocumentAuthorization().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list {@link
     * DocumentAuthorizationCType }
     *
     *
     */
    public List<DocumentAuthorizationCType> getOriginalDocumentAuthorization() {
        // The list is created lazily and never returned as null. Adding to it is the only way to
        // fill the field, since there is no setter.
        if (originalDocumentAuthorization == null) {
            originalDocumentAuthorization = new ArrayList<DocumentAuthorizationCType>();
        }
        return this.originalDocumentAuthorization;
    }

}
