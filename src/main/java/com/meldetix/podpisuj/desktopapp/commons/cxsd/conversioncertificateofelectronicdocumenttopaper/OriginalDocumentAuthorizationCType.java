package com.meldetix.podpisuj.desktopapp.commons.cxsd.conversioncertificateofelectronicdocumenttopaper;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * Údaje o autorizácii originálu elektronického dokumentu.
 * 
 * <p>Java class for OriginalDocumentAuthorizationCType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>{@code
 * <complexType name="OriginalDocumentAuthorizationCType">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="OriginalDocumentAuthorizationOccurance" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         <element name="OriginalDocumentAuthorization" type="{http://schemas.gov.sk/form/50349287.ConversionCertificateOfElectronicDocumentToPaper/1.2}DocumentAuthorizationCType" maxOccurs="unbounded" minOccurs="0"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }</pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OriginalDocumentAuthorizationCType", propOrder = {
    "originalDocumentAuthorizationOccurance",
    "originalDocumentAuthorization"
})
public class OriginalDocumentAuthorizationCType {

    // This primitive boolean defaults to false and is always emitted. Nothing here ties it to
    // whether the list below has entries, so callers keep the two consistent themselves.
    @XmlElement(name = "OriginalDocumentAuthorizationOccurance")
    protected boolean originalDocumentAuthorizationOccurance;
    // There is no required flag and the schema has minOccurs="0", so an empty list writes no
    // OriginalDocumentAuthorization elements.
    @XmlElement(name = "OriginalDocumentAuthorization")
    protected List<DocumentAuthorizationCType> originalDocumentAuthorization;

    /**
     * Gets the value of the originalDocumentAuthorizationOccurance property.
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
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the originalDocumentAuthorization property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getOriginalDocumentAuthorization().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link DocumentAuthorizationCType }
     * 
     * 
     */
    public List<DocumentAuthorizationCType> getOriginalDocumentAuthorization() {
        // The list is created lazily so callers never get null. The stored list is returned, so
        // edits to it change the marshalled output directly.
        if (originalDocumentAuthorization == null) {
            originalDocumentAuthorization = new ArrayList<>();
        }
        return this.originalDocumentAuthorization;
    }

}
