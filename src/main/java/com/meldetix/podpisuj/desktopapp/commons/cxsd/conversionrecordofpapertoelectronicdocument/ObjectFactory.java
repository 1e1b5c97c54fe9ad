package com.meldetix.podpisuj.desktopapp.commons.cxsd.conversionrecordofpapertoelectronicdocument;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.annotation.XmlElementDecl;
import jakarta.xml.bind.annotation.XmlRegistry;

import javax.xml.namespace.QName;

/**
 * Trieda ObjectFactory vytvara nove instancie Java objektov, ktore budu korespondovat s elementmi definovanymi v XSD scheme.
 * 
 * 
 */
@XmlRegistry
public class ObjectFactory {

    private static final QName _ConversionRecord_QNAME = new QName("https://data.gov.sk/id/egov/eform/50349287.ConversionRecordOfPaperToElectronicDocument.sk/1.0", "ConversionRecord");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for this package.
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link OriginalDocumentInfoCType }
     * 
     */
    public OriginalDocumentInfoCType createOriginalDocumentInfoCType() {
        // JAXB uses this @XmlRegistry class to find the classes of the package when a JAXBContext
        // is built from it. Each create method returns a new instance with every field unset.
        return new OriginalDocumentInfoCType();
    }

    /**
     * Create an instance of {@link ConversionRecordOfPaperToElectronicDocumentCType }
     * 
     */
    public ConversionRecordOfPaperToElectronicDocumentCType createConversionRecordOfPaperToElectronicDocumentCType() {
        return new ConversionRecordOfPaperToElectronicDocumentCType();
    }

    /**
     * Create an instance of {@link CodelistCType }
     * 
     */
    public CodelistCType createCodelistCType() {
        return new CodelistCType();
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
     * Create an instance of {@link NewDocumentInfoCType }
     * 
     */
    public NewDocumentInfoCType createNewDocumentInfoCType() {
        return new NewDocumentInfoCType();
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
     * Create an instance of {@link OriginalDocumentInfoCType.OriginalDocumentPaperSize }
     * 
     */
    public OriginalDocumentInfoCType.OriginalDocumentPaperSize createOriginalDocumentInfoCTypeOriginalDocumentPaperSize() {
        // These are nested types of OriginalDocumentInfoCType. Building one does not attach it to
        // any parent object.
        return new OriginalDocumentInfoCType.OriginalDocumentPaperSize();
    }

    /**
     * Create an instance of {@link OriginalDocumentInfoCType.DocumentSecurityElementsDetails }
     * 
     */
    public OriginalDocumentInfoCType.DocumentSecurityElementsDetails createOriginalDocumentInfoCTypeDocumentSecurityElementsDetails() {
        return new OriginalDocumentInfoCType.DocumentSecurityElementsDetails();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ConversionRecordOfPaperToElectronicDocumentCType }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "https://data.gov.sk/id/egov/eform/50349287.ConversionRecordOfPaperToElectronicDocument.sk/1.0", name = "ConversionRecord")
    public JAXBElement<ConversionRecordOfPaperToElectronicDocumentCType> createConversionRecord(ConversionRecordOfPaperToElectronicDocumentCType value) {
        // ConversionRecordOfPaperToElectronicDocumentCType has no @XmlRootElement, so it cannot be
        // marshalled as a document on its own; wrapping it here supplies the ConversionRecord root
        // name. The null scope marks the element as global.
        return new JAXBElement<>(_ConversionRecord_QNAME, ConversionRecordOfPaperToElectronicDocumentCType.class, null, value);
    }

}
