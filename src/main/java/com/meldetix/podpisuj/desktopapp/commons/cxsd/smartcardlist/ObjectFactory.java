package com.meldetix.podpisuj.desktopapp.commons.cxsd.smartcardlist;

import jakarta.xml.bind.annotation.XmlRegistry;

/**
 * XmlRegistry lets a JAXBContext built from this package name discover the package's classes
 * through this factory. No element declarations are registered here, so the SmartCards root
 * element comes from its own XmlRootElement.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for this package.
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link SmartCard }
     */
    public SmartCard createSmartCard() {
        // Each method returns a new, empty instance. List properties start null and are created on
        // first access, and required children stay null until set.
        return new SmartCard();
    }

    /**
     * Create an instance of {@link SmartCard.PKCS11LibraryPaths }
     */
    public SmartCard.PKCS11LibraryPaths createSmartCardPKCS11LibraryPaths() {
        return new SmartCard.PKCS11LibraryPaths();
    }

    /**
     * Create an instance of {@link SmartCard.DriverPages }
     */
    public SmartCard.DriverPages createSmartCardDriverPages() {
        return new SmartCard.DriverPages();
    }

    /**
     * Create an instance of {@link SmartCard.IssuerNames }
     */
    public SmartCard.IssuerNames createSmartCardIssuerNames() {
        return new SmartCard.IssuerNames();
    }

    /**
     * Create an instance of {@link SmartCard.CardNames }
     */
    public SmartCard.CardNames createSmartCardCardNames() {
        return new SmartCard.CardNames();
    }

    /**
     * Create an instance of {@link SmartCards }
     */
    public SmartCards createSmartCards() {
        return new SmartCards();
    }

    /**
     * Create an instance of {@link LanguageSpecificURI }
     */
    public LanguageSpecificURI createLanguageSpecificURI() {
        return new LanguageSpecificURI();
    }

    /**
     * Create an instance of {@link LanguageSpecificText }
     */
    public LanguageSpecificText createLanguageSpecificText() {
        return new LanguageSpecificText();
    }

    /**
     * Create an instance of {@link PlatformSpecificText }
     */
    public PlatformSpecificText createPlatformSpecificText() {
        return new PlatformSpecificText();
    }

    /**
     * Create an instance of {@link SmartCard.PKCS11LibraryPaths.Path }
     */
    public SmartCard.PKCS11LibraryPaths.Path createSmartCardPKCS11LibraryPathsPath() {
        return new SmartCard.PKCS11LibraryPaths.Path();
    }

    /**
     * Create an instance of {@link SmartCard.DriverPages.Page }
     */
    public SmartCard.DriverPages.Page createSmartCardDriverPagesPage() {
        return new SmartCard.DriverPages.Page();
    }

    /**
     * Create an instance of {@link SmartCard.IssuerNames.Name }
     */
    public SmartCard.IssuerNames.Name createSmartCardIssuerNamesName() {
        // The two Name classes share a simple name but are distinct types, one nested under
        // IssuerNames and one under CardNames. The method names include the enclosing class to
        // keep them apart.
        return new SmartCard.IssuerNames.Name();
    }

    /**
     * Create an instance of {@link SmartCard.CardNames.Name }
     */
    public SmartCard.CardNames.Name createSmartCardCardNamesName() {
        return new SmartCard.CardNames.Name();
    }

}
