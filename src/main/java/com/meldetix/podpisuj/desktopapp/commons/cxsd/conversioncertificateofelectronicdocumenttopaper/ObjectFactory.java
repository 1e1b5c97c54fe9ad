package com.meldetix.podpisuj.desktopapp.commons.cxsd.conversioncertificateofelectronicdocumenttopaper;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.annotation.XmlElementDecl;
import jakarta.xml.bind.annotation.XmlRegistry;

import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each 
 * Java content interface and Java element interface 
 * generated in the com.meldetix.podpisuj.desktopapp.commons.cxsd.conversioncertificateofelectronicdocumenttopaper package. 
 * <p>An ObjectFactory allows you to programatically 
 * construct new instances of the Java representation 
 * for XML content. The Java representation of XML 
 * content can consist of schema derived interfaces 
 * and classes representing the binding of schema 
 * type definitions, element declarations and model 
 * groups.  Factory methods for each of these are 
 * provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    private final static QName _ConversionCertificateOfElectronicDocumentToPaper_QNAME = new QName("http://schemas.gov.sk/form/50349287.ConversionCertificateOfElectronicDocumentToPaper/1.2", "ConversionCertificateOfElectronicDocumentToPaper");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.meldetix.podpisuj.desktopapp.commons.cxsd.conversioncertificateofelectronicdocumenttopaper
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link NewDocumentInfoCType }
     * 
     */
    public NewDocumentInfoCType createNewDocumentInfoCType() {
        // Each factory method only calls the no-arg constructor, so primitive counts start at 0,
        // booleans at false and references at null.
        return new NewDocumentInfoCType();
    }

    /**
     * Create an instance of {@link DocumentAuthorizationCType }
     * 
     */
    public DocumentAuthorizationCType createDocumentAuthorizationCType() {
        return new DocumentAuthorizationCType();
    }

    /**
     * Create an instance of {@link ConversionCertificateOfElectronicDocumentToPaperCType }
     * 
     */
    public ConversionCertificateOfElectronicDocumentToPaperCType createConversionCertificateOfElectronicDocumentToPaperCType() {
        return new ConversionCertificateOfElectronicDocumentToPaperCType();
    }

    /**
     * Create an instance of {@link CodelistCType }
     * 
     */
    public CodelistCType createCodelistCType() {
        return new CodelistCType();
    }

    /**
     * Create an instance of {@link OriginalDocumentInfoCType }
     * 
     */
    public OriginalDocumentInfoCType createOriginalDocumentInfoCType() {
        return new OriginalDocumentInfoCType();
    }

    /**
     * Create an instance of {@link CodelistDataElementCType }
     * 
     */
    public CodelistDataElementCType createCodelistDataElementCType() {
        return new CodelistDataElementCType();
    }

    /**
     * Create an instance of {@link PhysicalPersonCType }
     * 
     */
    public PhysicalPersonCType createPhysicalPersonCType() {
        return new PhysicalPersonCType();
    }

    /**
     * Create an instance of {@link ItemNameSCType }
     * 
     */
    public ItemNameSCType createItemNameSCType() {
        return new ItemNameSCType();
    }

    /**
     * Create an instance of {@link PersonDataCType }
     * 
     */
    public PersonDataCType createPersonDataCType() {
        return new PersonDataCType();
    }

    /**
     * Create an instance of {@link OriginalDocumentAuthorizationCType }
     * 
     */
    public OriginalDocumentAuthorizationCType createOriginalDocumentAuthorizationCType() {
        return new OriginalDocumentAuthorizationCType();
    }

    /**
     * Create an instance of {@link PersonPerformingConversionCType }
     * 
     */
    public PersonPerformingConversionCType createPersonPerformingConversionCType() {
        return new PersonPerformingConversionCType();
    }

    /**
     * Create an instance of {@link LegalSubjectCType }
     * 
     */
    public LegalSubjectCType createLegalSubjectCType() {
        return new LegalSubjectCType();
    }

    /**
     * Create an instance of {@link PersonNameCType }
     * 
     */
    public PersonNameCType createPersonNameCType() {
        return new PersonNameCType();
    }

    /**
     * Create an instance of {@link IDCType }
     * 
     */
    public IDCType createIDCType() {
        return new IDCType();
    }

    /**
     * Create an instance of {@link CodelistItemCType }
     * 
     */
    public CodelistItemCType createCodelistItemCType() {
        return new CodelistItemCType();
    }

    /**
     * Create an instance of {@link NewDocumentInfoCType.NewDocumentPaperSize }
     * 
     */
    public NewDocumentInfoCType.NewDocumentPaperSize createNewDocumentInfoCTypeNewDocumentPaperSize() {
        return new NewDocumentInfoCType.NewDocumentPaperSize();
    }

    /**
     * Create an instance of {@link DocumentAuthorizationCType.AuthorizedDocument }
     * 
     */
    public DocumentAuthorizationCType.AuthorizedDocument createDocumentAuthorizationCTypeAuthorizedDocument() {
        return new DocumentAuthorizationCType.AuthorizedDocument();
    }

    /**
     * Create an instance of {@link DocumentAuthorizationCType.AuthorizationPerson }
     * 
     */
    public DocumentAuthorizationCType.AuthorizationPerson createDocumentAuthorizationCTypeAuthorizationPerson() {
        return new DocumentAuthorizationCType.AuthorizationPerson();
    }

    /**
     * Create an instance of {@link DocumentAuthorizationCType.TimeStamp }
     * 
     */
    public DocumentAuthorizationCType.TimeStamp createDocumentAuthorizationCTypeTimeStamp() {
        return new DocumentAuthorizationCType.TimeStamp();
    }

    /**
     * Koreňový element osvedčenia o konverzii elektronického dokumentu do listinnej podoby.
     * 
     * @param value
     *     Java instance representing xml element's value.
     * @return
     *     the new instance of {@link JAXBElement }{@code <}{@link ConversionCertificateOfElectronicDocumentToPaperCType }{@code >}
     */
    @XmlElementDecl(namespace = "http://schemas.gov.sk/form/50349287.ConversionCertificateOfElectronicDocumentToPaper/1.2", name = "ConversionCertificateOfElectronicDocumentToPaper")
    public JAXBElement<ConversionCertificateOfElectronicDocumentToPaperCType> createConversionCertificateOfElectronicDocumentToPaper(ConversionCertificateOfElectronicDocumentToPaperCType value) {
        // Wrapping the value supplies the root element name, since the classes shown carry no
        // @XmlRootElement. The null scope marks this as a global element declaration rather than a
        // local one.
        return new JAXBElement<ConversionCertificateOfElectronicDocumentToPaperCType>(_ConversionCertificateOfElectronicDocumentToPaper_QNAME, ConversionCertificateOfElectronicDocumentToPaperCType.class, null, value);
    }

}
