package com.meldetix.podpisuj.desktopapp.commons.cxsd.conversioncertificateofelectronicdocumenttopaper;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * Informácie o novom listinnom dokumente.
 * 
 * <p>Java class for NewDocumentInfoCType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>{@code
 * <complexType name="NewDocumentInfoCType">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="NewDocumentNumberOfSheets" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         <element name="NewDocumentNonEmptyPageCount" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         <element name="NewDocumentPaperSize" maxOccurs="unbounded">
 *           <complexType>
 *             <complexContent>
 *               <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 <sequence>
 *                   <element name="PaperSize" type="{http://schemas.gov.sk/form/50349287.ConversionCertificateOfElectronicDocumentToPaper/1.2}CodelistDataElementCType"/>
 *                   <element name="PaperSizeOther" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *                   <element name="PaperSizeNumberOfSheets" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *                 </sequence>
 *               </restriction>
 *             </complexContent>
 *           </complexType>
 *         </element>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }</pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NewDocumentInfoCType", propOrder = {
    "newDocumentNumberOfSheets",
    "newDocumentNonEmptyPageCount",
    "newDocumentPaperSize"
})
public class NewDocumentInfoCType {

    // A primitive int that is never set holds 0 and is still written out, so an unset sheet count
    // cannot be told apart from a real zero.
    @XmlElement(name = "NewDocumentNumberOfSheets")
    protected int newDocumentNumberOfSheets;
    // Like the sheet count, this is a primitive: it defaults to 0 and is emitted on every marshal.
    @XmlElement(name = "NewDocumentNonEmptyPageCount")
    protected int newDocumentNonEmptyPageCount;
    // The required flag is schema metadata only. JAXB does not reject an empty list when
    // marshalling unless schema validation is configured, so an empty list produces no
    // NewDocumentPaperSize elements.
    @XmlElement(name = "NewDocumentPaperSize", required = true)
    protected List<NewDocumentInfoCType.NewDocumentPaperSize> newDocumentPaperSize;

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
     * Gets the value of the newDocumentPaperSize property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the newDocumentPaperSize property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getNewDocumentPaperSize().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link NewDocumentInfoCType.NewDocumentPaperSize }
     * 
     * 
     */
    public List<NewDocumentInfoCType.NewDocumentPaperSize> getNewDocumentPaperSize() {
        // The list is created lazily, so the field stays null until someone first asks for it, and
        // callers never receive null.
        if (newDocumentPaperSize == null) {
            // The stored list itself is returned, so adding to it changes what is marshalled. For
            // example, adding two entries writes two NewDocumentPaperSize elements in insertion
            // order.
            newDocumentPaperSize = new ArrayList<NewDocumentInfoCType.NewDocumentPaperSize>();
        }
        return this.newDocumentPaperSize;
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
     *         <element name="PaperSize" type="{http://schemas.gov.sk/form/50349287.ConversionCertificateOfElectronicDocumentToPaper/1.2}CodelistDataElementCType"/>
     *         <element name="PaperSizeOther" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
     *         <element name="PaperSizeNumberOfSheets" type="{http://www.w3.org/2001/XMLSchema}int"/>
     *       </sequence>
     *     </restriction>
     *   </complexContent>
     * </complexType>
     * }</pre>
     * 
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "paperSize",
        "paperSizeOther",
        "paperSizeNumberOfSheets"
    })
    public static class NewDocumentPaperSize {

        // Without schema validation, a null PaperSize is omitted rather than rejected, so the
        // output would lack an element the schema requires.
        @XmlElement(name = "PaperSize", required = true)
        protected CodelistDataElementCType paperSize;
        // A null value omits the element entirely, which matches minOccurs="0" for PaperSizeOther.
        @XmlElement(name = "PaperSizeOther")
        protected String paperSizeOther;
        // This defaults to 0 like the outer counts and is emitted even if never set.
        @XmlElement(name = "PaperSizeNumberOfSheets")
        protected int paperSizeNumberOfSheets;

        /**
         * Gets the value of the paperSize property.
         * 
         * @return
         *     possible object is
         *     {@link CodelistDataElementCType }
         *     
         */
        public CodelistDataElementCType getPaperSize() {
            return paperSize;
        }

        /**
         * Sets the value of the paperSize property.
         * 
         * @param value
         *     allowed object is
         *     {@link CodelistDataElementCType }
         *     
         */
        public void setPaperSize(CodelistDataElementCType value) {
            this.paperSize = value;
        }

        /**
         * Gets the value of the paperSizeOther property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getPaperSizeOther() {
            return paperSizeOther;
        }

        /**
         * Sets the value of the paperSizeOther property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setPaperSizeOther(String value) {
            this.paperSizeOther = value;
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
