package com.meldetix.podpisuj.desktopapp.commons.cxsd.smartcardlist;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for SmartCard complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SmartCard", propOrder = {
        "cardNames",
        "issuerNames",
        "driverPages",
        "pkcs11LibraryPaths"
})
public class SmartCard {

    // The four wrappers are written in propOrder order, not field order. All four are required,
    // yet a null wrapper is omitted on output. A card built through the ObjectFactory therefore
    // needs each wrapper created and set explicitly.
    @XmlElement(name = "CardNames", required = true)
    protected CardNames cardNames;
    @XmlElement(name = "IssuerNames", required = true)
    protected IssuerNames issuerNames;
    @XmlElement(name = "DriverPages", required = true)
    protected DriverPages driverPages;
    @XmlElement(name = "PKCS11LibraryPaths", required = true)
    protected PKCS11LibraryPaths pkcs11LibraryPaths;
    // A required attribute kept as an unchecked String. Nothing here normalises its case or
    // spacing, so code reading it sees exactly the text from the file.
    @XmlAttribute(name = "atr", required = true)
    protected String atr;

    /**
     * Gets the value of the cardNames property.
     *
     * @return possible object is
     * {@link CardNames }
     */
    public CardNames getCardNames() {
        return cardNames;
    }

    /**
     * Sets the value of the cardNames property.
     *
     * @param value allowed object is
     *              {@link CardNames }
     */
    public void setCardNames(CardNames value) {
        this.cardNames = value;
    }

    /**
     * Gets the value of the issuerNames property.
     *
     * @return possible object is
     * {@link IssuerNames }
     */
    public IssuerNames getIssuerNames() {
        return issuerNames;
    }

    /**
     * Sets the value of the issuerNames property.
     *
     * @param value allowed object is
     *              {@link IssuerNames }
     */
    public void setIssuerNames(IssuerNames value) {
        this.issuerNames = value;
    }

    /**
     * Gets the value of the driverPages property.
     *
     * @return possible object is
     * {@link DriverPages }
     */
    public DriverPages getDriverPages() {
        return driverPages;
    }

    /**
     * Sets the value of the driverPages property.
     *
     * @param value allowed object is
     *              {@link DriverPages }
     */
    public void setDriverPages(DriverPages value) {
        this.driverPages = value;
    }

    /**
     * Gets the value of the pkcs11LibraryPaths property.
     *
     * @return possible object is
     * {@link PKCS11LibraryPaths }
     */
    public PKCS11LibraryPaths getPKCS11LibraryPaths() {
        return pkcs11LibraryPaths;
    }

    /**
     * Sets the value of the pkcs11LibraryPaths property.
     *
     * @param value allowed object is
     *              {@link PKCS11LibraryPaths }
     */
    public void setPKCS11LibraryPaths(PKCS11LibraryPaths value) {
        this.pkcs11LibraryPaths = value;
    }

    /**
     * Gets the value of the atr property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getAtr() {
        return atr;
    }

    /**
     * Sets the value of the atr property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setAtr(String value) {
        this.atr = value;
    }

    /**
     * <p>Java class for anonymous complex type.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
            "name"
    })
    public static class CardNames {

        // Required: the schema expects at least one Name. An empty list is still written, as a
        // bare CardNames element, without error.
        @XmlElement(name = "Name", required = true)
        protected List<Name> name;

        /**
         * Gets the value of the name property.
         *
         * <p>This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the name property.
         *
         * <p>For example, to add a new item, do as follows:
         * <pre>
         *    getName().add(newItem);
         * </pre>
         *
         *
         * <p>Objects of the following type(s) are allowed in the list
         * {@link CardNames.Name }
         */
        public List<Name> getName() {
            // Created on first access so the getter never returns null, whether for a new instance
            // or for input with no Name elements.
            if (name == null) {
                name = new ArrayList<>();
            }
            return this.name;
        }


        /**
         * <p>Java class for anonymous complex type.
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "")
        public static class Name
                extends LanguageSpecificText {

        }

    }


    /**
     * <p>Java class for anonymous complex type.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
            "page"
    })
    public static class DriverPages {

        // Optional and repeatable, unlike CardNames, so a card may list no driver pages.
        @XmlElement(name = "Page")
        protected List<Page> page;

        /**
         * Gets the value of the page property.
         *
         * <p>This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the page property.
         *
         * <p>For example, to add a new item, do as follows:
         * <pre>
         *    getPage().add(newItem);
         * </pre>
         *
         *
         * <p>Objects of the following type(s) are allowed in the list
         * {@link DriverPages.Page }
         */
        public List<Page> getPage() {
            // Uses the same lazy creation. The returned list is the one marshalled, so edits to it
            // are edits to the card.
            if (page == null) {
                page = new ArrayList<>();
            }
            return this.page;
        }


        /**
         * <p>Java class for anonymous complex type.
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "")
        public static class Page
                extends LanguageSpecificURI {

        }

    }


    /**
     * <p>Java class for anonymous complex type.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
            "name"
    })
    public static class IssuerNames {

        // Optional, so a card may carry an IssuerNames wrapper with no names inside.
        @XmlElement(name = "Name")
        protected List<Name> name;

        /**
         * Gets the value of the name property.
         *
         * <p>This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the name property.
         *
         * <p>For example, to add a new item, do as follows:
         * <pre>
         *    getName().add(newItem);
         * </pre>
         *
         *
         * <p>Objects of the following type(s) are allowed in the list
         * {@link IssuerNames.Name }
         */
        public List<Name> getName() {
            // Created on first access so callers never get null.
            if (name == null) {
                name = new ArrayList<>();
            }
            return this.name;
        }


        /**
         * <p>Java class for anonymous complex type.
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "")
        public static class Name
                extends LanguageSpecificText {

        }

    }


    /**
     * <p>Java class for anonymous complex type.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
            "path"
    })
    public static class PKCS11LibraryPaths {

        // Required and repeatable. An empty list writes an empty PKCS11LibraryPaths element
        // without error.
        @XmlElement(name = "Path", required = true)
        protected List<Path> path;

        /**
         * Gets the value of the path property.
         *
         * <p>This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the path property.
         *
         * <p>For example, to add a new item, do as follows:
         * <pre>
         *    getPath().add(newItem);
         * </pre>
         *
         *
         * <p>Objects of the following type(s) are allowed in the list
         * {@link PKCS11LibraryPaths.Path }
         */
        public List<Path> getPath() {
            // Created on first access. JAXB fills this field directly, which is why there is no
            // setter.
            if (path == null) {
                path = new ArrayList<>();
            }
            return this.path;
        }


        /**
         * <p>Java class for anonymous complex type.
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "")
        public static class Path
                extends PlatformSpecificText {

        }

    }

}
