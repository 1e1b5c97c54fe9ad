package com.meldetix.podpisuj.desktopapp.commons.cxsd.conversionrecordofelectronicdocumenttopaper;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.annotation.XmlElementDecl;
import jakarta.xml.bind.annotation.XmlRegistry;

import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface in this package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups.  Factory
 * methods for each of these are provided in this class.
 *
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * This is the form's namespace and root element name. Every JAXBElement made by
     * createConversionRecord carries this QName, so changing either part changes the root element
     * that is written.
     */
    private static final QName _ConversionRecord_QNAME = new QName("https://data.gov.sk/id/egov/eform/50349287.ConversionRecordOfElectronicDocumentToPaper.sk/1.0", "ConversionRecord");

    /**
     * Create a new ObjectFactory that can be used to create new instances of
     * schema derived classes for this package.
     *
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link NewDocumentInfoCType }
     *
     */
    public NewDocumentInfoCType createNewDocumentInfoCType() {
        // Each factory method returns a new, empty instance. List fields stay null until their
        // getter is first called.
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
     * Create an instance of {@link ConversionRecordOfElectronicDocumentToPaperCType }
     *
     */
    public ConversionRecordOfElectronicDocumentToPaperCType createConversionRecordOfElectronicDocumentToPaperCType() {
        return new ConversionRecordOfElectronicDocumentToPaperCType();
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
        // Nested anonymous types are created here as well, under method names that join the outer
        // and inner class names.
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
     * Create an instance of {@link JAXBElement }{@code <}{@link ConversionRecordOfElectronicDocumentToPaperCType }{@code >}
     *
     */
    @XmlElementDecl(namespace = "https://data.gov.sk/id/egov/eform/50349287.ConversionRecordOfElectronicDocumentToPaper.sk/1.0", name = "ConversionRecord")
    public JAXBElement<ConversionRecordOfElectronicDocumentToPaperCType> createConversionRecord(ConversionRecordOfElectronicDocumentToPaperCType value) {
        // The root type has no @XmlRootElement, so it must be wrapped here before it can be
        // marshalled. The namespace and name in @XmlElementDecl must stay identical to the QName
        // constant: unmarshalling matches the annotation, while marshalling writes the constant. A
        // null scope declares a global element.
        return new JAXBElement<ConversionRecordOfElectronicDocumentToPaperCType>(_ConversionRecord_QNAME, ConversionRecordOfElectronicDocumentToPaperCType.class, null, value);
    }

}
