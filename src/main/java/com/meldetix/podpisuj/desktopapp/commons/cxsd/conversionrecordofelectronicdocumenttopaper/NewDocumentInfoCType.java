package com.meldetix.podpisuj.desktopapp.commons.cxsd.conversionrecordofelectronicdocumenttopaper;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * New Document Information
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NewDocumentInfoCType", propOrder = {
    "newDocumentNumberOfSheets",
    "newDocumentNonEmptyPageCount",
    "newDocumentPaperSize"
})
public class NewDocumentInfoCType {

    // This is a primitive int, so it has no unset state: a count that was never set marshals as 0
    // instead of being left out. The setter also accepts negative values and writes them as given.
    @XmlElement(name = "NewDocumentNumberOfSheets")
    protected int newDocumentNumberOfSheets;
    // This is kept apart from the sheet count above. Nothing here derives one value from the other
    // or compares them.
    @XmlElement(name = "NewDocumentNonEmptyPageCount")
    protected int newDocumentNonEmptyPageCount;
    // There is one entry per paper size. Nothing here sums the per-size sheet counts or compares
    // the sum with newDocumentNumberOfSheets; for example, entries of 2 and 1 sheets add up to 3,
    // and that total is never checked.
    @XmlElement(name = "NewDocumentPaperSize", required = true)
    protected List<NewDocumentPaperSize> newDocumentPaperSize;

    /**
     * Gets the value of the newDocumentNumberOfSheets property.
     *
     */
    public int getNewDocumentNumberOfSheets() {
        return newDocumentNumberOfSheets;
    }

    /**
     * Sets the value of the newDocumentNumberOfSheets property.
     *
     */
    public void setNewDocumentNumberOfSheets(int value) {
        this.newDocumentNumberOfSheets = value;
    }

    /**
     * Gets the value of the newDocumentNonEmptyPageCount property.
     *
     */
    public int getNewDocumentNonEmptyPageCount() {
        return newDocumentNonEmptyPageCount;
    }

    /**
     * Sets the value of the newDocumentNonEmptyPageCount property.
     *
     */
    public void setNewDocumentNonEmptyPageCount(int value) {
        this.newDocumentNonEmptyPageCount = value;
    }

    /**
     * Paper format. Count of pages in a respective format.
     *
     * <p>
     * Gets the value of the newDocumentPaperSize property.
     *
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the newDocumentPaperSize property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getNewDocumentPaperSize().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list {@link
     * NewDocumentInfoCType.NewDocumentPaperSize }
     *
     *
     */
    public List<NewDocumentInfoCType.NewDocumentPaperSize> getNewDocumentPaperSize() {
        // The list is created lazily and never returned as null. An empty list writes no
        // NewDocumentPaperSize element, even though the schema requires at least one.
        if (newDocumentPaperSize == null) {
            newDocumentPaperSize = new ArrayList<NewDocumentInfoCType.NewDocumentPaperSize>();
        }
        return this.newDocumentPaperSize;
    }

    /**
     * Paper format. Count of pages in a respective format.
     *
     *
     * <p>
     * Java class for anonymous complex type.
     *
     * <p>
     * The following schema fragment specifies the expected content contained
     * within this class.
     *
     * <pre>
     * &lt;complexType&gt;
     *   &lt;complexContent&gt;
     *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
     *       &lt;sequence&gt;
     *         &lt;element name="PaperSize" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
     *         &lt;element name="PaperSizeNumberOfSheets" type="{http://www.w3.org/2001/XMLSchema}int"/&gt;
     *       &lt;/sequence&gt;
     *     &lt;/restriction&gt;
     *   &lt;/complexContent&gt;
     * &lt;/complexType&gt;
     * </pre>
     *
     *
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "paperSize",
        "paperSizeNumberOfSheets"
    })
    public static class NewDocumentPaperSize {

        // The paper size is free text, and this class enforces no set of allowed formats.
        @XmlElement(name = "PaperSize", required = true)
        protected String paperSize;
        // This is a primitive int like the totals above, so it defaults to 0 and is always
        // written.
        @XmlElement(name = "PaperSizeNumberOfSheets")
        protected int paperSizeNumberOfSheets;

        /**
         * Gets the value of the paperSize property.
         *
         * @return possible object is {@link String }
         *
         */
        public String getPaperSize() {
            return paperSize;
        }

        /**
         * Sets the value of the paperSize property.
         *
         * @param value allowed object is {@link String }
         *
         */
        public void setPaperSize(String value) {
            this.paperSize = value;
        }

        /**
         * Gets the value of the paperSizeNumberOfSheets property.
         *
         */
        public int getPaperSizeNumberOfSheets() {
            return paperSizeNumberOfSheets;
        }

        /**
         * Sets the value of the paperSizeNumberOfSheets property.
         *
         */
        public void setPaperSizeNumberOfSheets(int value) {
            this.paperSizeNumberOfSheets = value;
        }

    }

}
