package com.meldetix.podpisuj.desktopapp.ades.sw602.cxsd;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.annotation.XmlElementDecl;
import jakarta.xml.bind.annotation.XmlRegistry;

import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each 
 * Java content interface and Java element interface 
 * in the com.meldetix.podpisuj.desktopapp.ades.sw602.cxsd package. 
 * <p>An ObjectFactory allows you to programatically 
 * construct new instances of the Java representation 
 * for XML content.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * The ValidationReport element name is in this namespace; the name and namespace must both
     * match for unmarshalling.
     */
    private final static QName _ValidationReport_QNAME = new QName("http://www.software602.cz/sdar/ades", "ValidationReport");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.meldetix.podpisuj.desktopapp.ades.sw602.cxsd
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link ValidationReport }
     * 
     */
    public ValidationReport createValidationReport() {
        // Factories return empty instances; list properties stay null until their getter is first
        // called.
        return new ValidationReport();
    }

    /**
     * Create an instance of {@link TimestampInfo }
     * 
     */
    public TimestampInfo createTimestampInfo() {
        return new TimestampInfo();
    }

    /**
     * Create an instance of {@link RevocationInfo }
     * 
     */
    public RevocationInfo createRevocationInfo() {
        return new RevocationInfo();
    }

    /**
     * Create an instance of {@link SigReferenceType }
     * 
     */
    public SigReferenceType createSigReferenceType() {
        return new SigReferenceType();
    }

    /**
     * Create an instance of {@link ValidationProperties }
     * 
     */
    public ValidationProperties createValidationProperties() {
        return new ValidationProperties();
    }

    /**
     * Create an instance of {@link Transforms }
     * 
     */
    public Transforms createTransforms() {
        return new Transforms();
    }

    /**
     * Create an instance of {@link XmlTransform }
     * 
     */
    public XmlTransform createXmlTransform() {
        return new XmlTransform();
    }

    /**
     * Create an instance of {@link Certificates }
     * 
     */
    public Certificates createCertificates() {
        return new Certificates();
    }

    /**
     * Create an instance of {@link Coverage }
     * 
     */
    public Coverage createCoverage() {
        return new Coverage();
    }

    /**
     * Create an instance of {@link TransformArray }
     * 
     */
    public TransformArray createTransformArray() {
        return new TransformArray();
    }

    /**
     * Create an instance of {@link XmlSignedReferences }
     * 
     */
    public XmlSignedReferences createXmlSignedReferences() {
        return new XmlSignedReferences();
    }

    /**
     * Create an instance of {@link PdfByteRange }
     * 
     */
    public PdfByteRange createPdfByteRange() {
        return new PdfByteRange();
    }

    /**
     * Create an instance of {@link SignatureInfos }
     * 
     */
    public SignatureInfos createSignatureInfos() {
        return new SignatureInfos();
    }

    /**
     * Create an instance of {@link DataObjectReferenceType }
     * 
     */
    public DataObjectReferenceType createDataObjectReferenceType() {
        return new DataObjectReferenceType();
    }

    /**
     * Create an instance of {@link SignatureInfo }
     * 
     */
    public SignatureInfo createSignatureInfo() {
        return new SignatureInfo();
    }

    /**
     * Create an instance of {@link ASiCManifest }
     * 
     */
    public ASiCManifest createASiCManifest() {
        return new ASiCManifest();
    }

    /**
     * Create an instance of {@link MimeInfo }
     * 
     */
    public MimeInfo createMimeInfo() {
        return new MimeInfo();
    }

    /**
     * Create an instance of {@link CertificateInfo }
     * 
     */
    public CertificateInfo createCertificateInfo() {
        return new CertificateInfo();
    }

    /**
     * Create an instance of {@link XmlSignedReference }
     * 
     */
    public XmlSignedReference createXmlSignedReference() {
        return new XmlSignedReference();
    }

    /**
     * Create an instance of {@link TimestampInfos }
     * 
     */
    public TimestampInfos createTimestampInfos() {
        return new TimestampInfos();
    }

    /**
     * Create an instance of {@link Revocations }
     * 
     */
    public Revocations createRevocations() {
        return new Revocations();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ValidationReport }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://www.software602.cz/sdar/ades", name = "ValidationReport")
    public JAXBElement<ValidationReport> createValidationReport(ValidationReport value) {
        // A null scope declares a global element, so a report wrapped here can be marshalled as
        // the document root.
        return new JAXBElement<ValidationReport>(_ValidationReport_QNAME, ValidationReport.class, null, value);
    }

}
