package com.meldetix.podpisuj.desktopapp.commons.cxsd.conversionrecordofpapertoelectronicdocument;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for OriginalDocumentInfoCType complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OriginalDocumentInfoCType", propOrder = {
        "originalDocumentName",
        "originalDocumentOrder",
        "originalDocumentType",
        "originalDocumentNumberOfSheets",
        "originalDocumentNonEmptyPageCount",
        "originalDocumentPaperSize",
        "documentSecurityElementsDetails"
})
public class OriginalDocumentInfoCType {

    // Field access binds these fields directly, so JAXB skips the getters and setters when reading
    // and writing, and any logic added to them is bypassed. Elements are written in propOrder
    // order, not field order, so a new field must be added to both. required only marks the
    // element as mandatory in the schema. Without schema validation, a missing element just leaves
    // the field null.
    @XmlElement(name = "OriginalDocumentName", required = true)
    protected String originalDocumentName;
    // Held as BigInteger to match the positiveInteger schema type. The setter does not check the
    // range, so zero or a negative value is accepted and written out unchanged.
    @XmlElement(name = "OriginalDocumentOrder", required = true)
    @XmlSchemaType(name = "positiveInteger")
    protected BigInteger originalDocumentOrder;
    @XmlElement(name = "OriginalDocumentType", required = true)
    protected String originalDocumentType;
    // A primitive int cannot be null, so this element is always written. If it is missing from the
    // input, the field stays 0, and a 0 read back cannot be told apart from a real count of zero.
    @XmlElement(name = "OriginalDocumentNumberOfSheets")
    protected int originalDocumentNumberOfSheets;
    // Behaves like the sheet count: it defaults to 0 and is always marshalled. Nothing here ties
    // it to the sheet count or rejects a negative value.
    @XmlElement(name = "OriginalDocumentNonEmptyPageCount")
    protected int originalDocumentNonEmptyPageCount;
    // Declared required, yet an empty list is written as no OriginalDocumentPaperSize elements at
    // all. Callers must add at least one entry for the output to carry this element.
    @XmlElement(name = "OriginalDocumentPaperSize", required = true)
    protected List<OriginalDocumentPaperSize> originalDocumentPaperSize;
    // Optional and repeatable. An empty list produces no DocumentSecurityElementsDetails elements.
    @XmlElement(name = "DocumentSecurityElementsDetails")
    protected List<DocumentSecurityElementsDetails> documentSecurityElementsDetails;

    /**
     * Gets the value of the originalDocumentName property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getOriginalDocumentName() {
        return originalDocumentName;
    }

    /**
     * Sets the value of the originalDocumentName property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setOriginalDocumentName(String value) {
        this.originalDocumentName = value;
    }

    /**
     * Gets the value of the originalDocumentOrder property.
     *
     * @return
     *     possible object is
     *     {@link BigInteger }
     *
     */
    public BigInteger getOriginalDocumentOrder() {
        return originalDocumentOrder;
    }

    /**
     * Sets the value of the originalDocumentOrder property.
     *
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *
     */
    public void setOriginalDocumentOrder(BigInteger value) {
        this.originalDocumentOrder = value;
    }

    /**
     * Gets the value of the originalDocumentType property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getOriginalDocumentType() {
        return originalDocumentType;
    }

    /**
     * Sets the value of the originalDocumentType property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setOriginalDocumentType(String value) {
        this.originalDocumentType = value;
    }

    /**
     * Gets the value of the originalDocumentNumberOfSheets property.
     *
     */
    public int getOriginalDocumentNumberOfSheets() {
        return originalDocumentNumberOfSheets;
    }

    /**
     * Sets the value of the originalDocumentNumberOfSheets property.
     *
     */
    public void setOriginalDocumentNumberOfSheets(int value) {
        this.originalDocumentNumberOfSheets = value;
    }

    /**
     * Gets the value of the originalDocumentNonEmptyPageCount property.
     *
     */
    public int getOriginalDocumentNonEmptyPageCount() {
        return originalDocumentNonEmptyPageCount;
    }

    /**
     * Sets the value of the originalDocumentNonEmptyPageCount property.
     *
     */
    public void setOriginalDocumentNonEmptyPageCount(int value) {
        this.originalDocumentNonEmptyPageCount = value;
    }

    /**
     * Gets the value of the originalDocumentPaperSize property.
     *
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the originalDocumentPaperSize property.
     *
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getOriginalDocumentPaperSize().add(newItem);
     * </pre>
     *
     *
     * <p>Objects of the following type(s) are allowed in the list
     * {@link OriginalDocumentPaperSize }
     *
     *
     */
    public List<OriginalDocumentPaperSize> getOriginalDocumentPaperSize() {
        // Created on first access, so callers never get null and can add straight into the list.
        // JAXB fills this same field directly while unmarshalling, which is why there is no
        // setter. To replace the contents, clear and refill this list.
        if (originalDocumentPaperSize == null) {
            originalDocumentPaperSize = new ArrayList<>();
        }
        return this.originalDocumentPaperSize;
    }

    /**
     * Gets the value of the documentSecurityElementsDetails property.
     *
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the documentSecurityElementsDetails property.
     *
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getDocumentSecurityElementsDetails().add(newItem);
     * </pre>
     *
     *
     * <p>Objects of the following type(s) are allowed in the list
     * {@link DocumentSecurityElementsDetails }
     *
     *
     */
    public List<DocumentSecurityElementsDetails> getDocumentSecurityElementsDetails() {
        // Uses the same lazy creation as the paper-size list. The list returned is the one that
        // gets marshalled.
        if (documentSecurityElementsDetails == null) {
            documentSecurityElementsDetails = new ArrayList<>();
        }
        return this.documentSecurityElementsDetails;
    }

    /**
     * <p>Java class for anonymous complex type.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
            "originalDocumentSecurityElementsDescription",
            "originalDocumentSecurityElementsPage",
            "originalDocumentSecurityElementsSheet",
            "originalDocumentSecurityElementsLocation",
            "newDocumentSecurityElementsPage"
    })
    public static class DocumentSecurityElementsDetails {

        // Each entry ties a security element on the original to a page of the new document. The
        // three int fields default to 0 when missing and are always marshalled. They are not
        // checked against the sheet or page counts of the enclosing record.
        @XmlElement(name = "OriginalDocumentSecurityElementsDescription", required = true)
        protected String originalDocumentSecurityElementsDescription;
        // Page and sheet are stored separately and the class does not keep them consistent with
        // each other. Both are needed only as far as the record's reader uses them.
        @XmlElement(name = "OriginalDocumentSecurityElementsPage")
        protected int originalDocumentSecurityElementsPage;
        @XmlElement(name = "OriginalDocumentSecurityElementsSheet")
        protected int originalDocumentSecurityElementsSheet;
        @XmlElement(name = "OriginalDocumentSecurityElementsLocation", required = true)
        protected String originalDocumentSecurityElementsLocation;
        @XmlElement(name = "NewDocumentSecurityElementsPage")
        protected int newDocumentSecurityElementsPage;

        /**
         * Gets the value of the originalDocumentSecurityElementsDescription property.
         *
         * @return
         *     possible object is
         *     {@link String }
         *
         */
        public String getOriginalDocumentSecurityElementsDescription() {
            return originalDocumentSecurityElementsDescription;
        }

        /**
         * Sets the value of the originalDocumentSecurityElementsDescription property.
         *
         * @param value
         *     allowed object is
         *     {@link String }
         *
         */
        public void setOriginalDocumentSecurityElementsDescription(String value) {
            this.originalDocumentSecurityElementsDescription = value;
        }

        /**
         * Gets the value of the originalDocumentSecurityElementsPage property.
         *
         */
        public int getOriginalDocumentSecurityElementsPage() {
            return originalDocumentSecurityElementsPage;
        }

        /**
         * Sets the value of the originalDocumentSecurityElementsPage property.
         *
         */
        public void setOriginalDocumentSecurityElementsPage(int value) {
            this.originalDocumentSecurityElementsPage = value;
        }

        /**
         * Gets the value of the originalDocumentSecurityElementsSheet property.
         *
         */
        public int getOriginalDocumentSecurityElementsSheet() {
            return originalDocumentSecurityElementsSheet;
        }

        /**
         * Sets the value of the originalDocumentSecurityElementsSheet property.
         *
         */
        public void setOriginalDocumentSecurityElementsSheet(int value) {
            this.originalDocumentSecurityElementsSheet = value;
        }

        /**
         * Gets the value of the originalDocumentSecurityElementsLocation property.
         *
         * @return
         *     possible object is
         *     {@link String }
         *
         */
        public String getOriginalDocumentSecurityElementsLocation() {
            return originalDocumentSecurityElementsLocation;
        }

        /**
         * Sets the value of the originalDocumentSecurityElementsLocation property.
         *
         * @param value
         *     allowed object is
         *     {@link String }
         *
         */
        public void setOriginalDocumentSecurityElementsLocation(String value) {
            this.originalDocumentSecurityElementsLocation = value;
        }

        /**
         * Gets the value of the newDocumentSecurityElementsPage property.
         *
         */
        public int getNewDocumentSecurityElementsPage() {
            return newDocumentSecurityElementsPage;
        }

        /**
         * Sets the value of the newDocumentSecurityElementsPage property.
         *
         */
        public void setNewDocumentSecurityElementsPage(int value) {
            this.newDocumentSecurityElementsPage = value;
        }

    }


    /**
     * <p>Java class for anonymous complex type.
     *
     * <p>The following schema fragment specifies the expected content contained within this class.
     *
     * <pre>{@code
     * <complexType>
     *   <complexContent>
     *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *       <sequence>
     *         <element name="PaperSize" type="{http://www.w3.org/2001/XMLSchema}string"/>
     *         <element name="PaperSizeNumberOfSheets" type="{http://www.w3.org/2001/XMLSchema}positiveInteger"/>
     *       </sequence>
     *     </restriction>
     *   </complexContent>
     * </complexType>
     * }</pre>
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
            "paperSize",
            "paperSizeNumberOfSheets"
    })
    public static class OriginalDocumentPaperSize {

        // Both elements are mandatory in the schema. A null paperSize is left out on output rather
        // than rejected.
        @XmlElement(name = "PaperSize", required = true)
        protected String paperSize;
        // Like the other positiveInteger fields, this is not range-checked here, so 0 is accepted
        // and written.
        @XmlElement(name = "PaperSizeNumberOfSheets", required = true)
        @XmlSchemaType(name = "positiveInteger")
        protected BigInteger paperSizeNumberOfSheets;

        /**
         * Gets the value of the paperSize property.
         *
         * @return
         *     possible object is
         *     {@link String }
         *
         */
        public String getPaperSize() {
            return paperSize;
        }

        /**
         * Sets the value of the paperSize property.
         *
         * @param value
         *     allowed object is
         *     {@link String }
         *
         */
        public void setPaperSize(String value) {
            this.paperSize = value;
        }

        /**
         * Gets the value of the paperSizeNumberOfSheets property.
         *
         * @return
         *     possible object is
         *     {@link BigInteger }
         *
         */
        public BigInteger getPaperSizeNumberOfSheets() {
            return paperSizeNumberOfSheets;
        }

        /**
         * Sets the value of the paperSizeNumberOfSheets property.
         *
         * @param value
         *     allowed object is
         *     {@link BigInteger }
         *
         */
        public void setPaperSizeNumberOfSheets(BigInteger value) {
            this.paperSizeNumberOfSheets = value;
        }

    }

}
