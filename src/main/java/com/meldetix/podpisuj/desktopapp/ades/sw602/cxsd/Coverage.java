package com.meldetix.podpisuj.desktopapp.ades.sw602.cxsd;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for Coverage complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Coverage", propOrder = {
    "xmlSignedReferences",
    "pdfByteRange",
    "asicManifest"
})
public class Coverage {

    // All three coverage kinds are optional and independent. Any of them may be null, and nothing
    // here limits how many are set.
    protected XmlSignedReferences xmlSignedReferences;
    protected PdfByteRange pdfByteRange;
    protected ASiCManifest asicManifest;

    /**
     * Gets the value of the xmlSignedReferences property.
     * 
     * @return
     *     possible object is
     *     {@link XmlSignedReferences }
     *     
     */
    public XmlSignedReferences getXmlSignedReferences() {
        // Null when the element is absent.
        return xmlSignedReferences;
    }

    /**
     * Sets the value of the xmlSignedReferences property.
     * 
     * @param value
     *     allowed object is
     *     {@link XmlSignedReferences }
     *     
     */
    public void setXmlSignedReferences(XmlSignedReferences value) {
        this.xmlSignedReferences = value;
    }

    /**
     * Gets the value of the pdfByteRange property.
     * 
     * @return
     *     possible object is
     *     {@link PdfByteRange }
     *     
     */
    public PdfByteRange getPdfByteRange() {
        // Null when the element is absent.
        return pdfByteRange;
    }

    /**
     * Sets the value of the pdfByteRange property.
     * 
     * @param value
     *     allowed object is
     *     {@link PdfByteRange }
     *     
     */
    public void setPdfByteRange(PdfByteRange value) {
        this.pdfByteRange = value;
    }

    /**
     * Gets the value of the asicManifest property.
     * 
     * @return
     *     possible object is
     *     {@link ASiCManifest }
     *     
     */
    public ASiCManifest getAsicManifest() {
        // Null when the element is absent.
        return asicManifest;
    }

    /**
     * Sets the value of the asicManifest property.
     * 
     * @param value
     *     allowed object is
     *     {@link ASiCManifest }
     *     
     */
    public void setAsicManifest(ASiCManifest value) {
        this.asicManifest = value;
    }

}
