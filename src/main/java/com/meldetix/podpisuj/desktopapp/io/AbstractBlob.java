/*
 * Wraps a CommonDocument with a fixed name and MIME type, classifies it by type, lazily extracts
 * metadata for each format and unpacks signature and data containers into child blobs. The type
 * checks read the inherited mimeType, and some also read the name or the detected metadata.
 * getMetadata and getContainedBlobs compute their result once and cache it in a field; both
 * re-read content through openStream, which must therefore be callable repeatedly, since one PDF
 * is read by PDFBox and again by veraPDF. Children are built as MemoryBlob instances, so they get
 * the same classification and metadata logic. Static helpers create temporary directories and
 * files that are removed when the JVM exits.
 */
package com.meldetix.podpisuj.desktopapp.io;

import com.adobe.internal.xmp.XMPMeta;
import com.adobe.internal.xmp.impl.XMPMetaParser;
import com.meldetix.podpisuj.desktopapp.ades.dss.MimeTypeAwareSecureContainerHandler;
import com.meldetix.podpisuj.desktopapp.io.format.xdc.XMLDataContainerCType;
import com.sun.mail.util.BASE64DecoderStream;

import eu.europa.esig.dss.asic.cades.extract.ASiCWithCAdESContainerExtractor;
import eu.europa.esig.dss.asic.cades.validation.ASiCContainerWithCAdESValidatorFactory;
import eu.europa.esig.dss.asic.common.ASiCContent;
import eu.europa.esig.dss.asic.common.ZipUtils;
import eu.europa.esig.dss.asic.xades.extract.ASiCWithXAdESContainerExtractor;
import eu.europa.esig.dss.asic.xades.validation.ASiCContainerWithXAdESValidatorFactory;
import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.enumerations.MimeType;
import eu.europa.esig.dss.model.CommonDocument;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.Digest;
import eu.europa.esig.dss.xml.utils.DomUtils;
import eu.europa.esig.dss.xml.utils.XMLCanonicalizer;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.Unmarshaller;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.io.RandomAccessRead;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.tika.mime.MediaType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.verapdf.core.EncryptedPdfException;
import org.verapdf.core.ModelParsingException;
import org.verapdf.core.ValidationException;
import org.verapdf.gf.foundry.VeraGreenfieldFoundryProvider;
import org.verapdf.pdfa.Foundries;
import org.verapdf.pdfa.PDFAParser;
import org.verapdf.pdfa.PDFAValidator;
import org.verapdf.pdfa.VeraPDFFoundry;
import org.verapdf.pdfa.flavours.PDFAFlavour;
import org.verapdf.pdfa.results.ValidationResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class AbstractBlob extends CommonDocument implements Blob {

    /**
     * The anonymous class's enclosing class is AbstractBlob, so the logger is named after this
     * class without spelling the name out.
     */
    private static final Logger logger = LoggerFactory.getLogger(new Object() { }.getClass().getEnclosingClass());

    /**
     * Filled on the first getMetadata call, and null until then. The returned map is mutable:
     * getXmlDataContainerEntry adds keys to a child's map through getMetadata.
     */
    protected Map<String, Object> metadata;

    /**
     * Creates a new directory in the system temporary location whose prefix names the calling
     * class. For a caller com.example.Foo the prefix is "_tf-Foo-", and Files.createTempDirectory
     * appends a random part.
     */
    public static File createTempDir() throws IOException {
      String callerClassName;
      String tempDirPrefix = "_tf-";
      try {
        // Stack frame 0 is this method and frame 1 is its caller. The regex drops everything up to
        // the last dot and keeps the simple name; a nested class keeps its "Outer$Inner" form.
        callerClassName = new Throwable().getStackTrace()[1].getClassName().replaceFirst("^.*\\.", "");
        tempDirPrefix += callerClassName + "-";
      } catch (Exception ex) {
        // If the stack trace cannot be read, the prefix falls back to this class's simple name,
        // giving "_tf-AbstractBlob-".
        callerClassName = AbstractBlob.class.getSimpleName();
        tempDirPrefix += callerClassName + "-";
      }
      File tempDir = Files.createTempDirectory(tempDirPrefix).toFile();
      // deleteOnExit removes a directory at JVM exit only if it is empty at that moment.
      tempDir.deleteOnExit();
      return tempDir;
    }

    /**
     * Creates an empty file with the given name inside its own new temporary directory, so the
     * name cannot clash with other temporary files; both the file and the directory are scheduled
     * for deletion at exit.
     */
    public static File createTempFile(String name) throws IOException {
      File tempDir = createTempDir();
      File tempFile = new File(tempDir.getAbsolutePath() + File.separator + name);
      if (!tempFile.createNewFile()) {
        throw new IOException("File already exists!");
      }
      // Exit deletions run in reverse order of registration. Registering the file after its
      // directory deletes the file first, which leaves the directory empty for its own deletion.
      tempFile.deleteOnExit();
      return tempFile;
    }

    static {
        // Runs once when the class loads, before any blob exists. Every ZIP container that DSS
        // opens through ZipUtils is then handled by MimeTypeAwareSecureContainerHandler, which
        // affects the ASiC detection and extraction below.
        ZipUtils.getInstance().setZipContainerHandlerBuilder(MimeTypeAwareSecureContainerHandler::new);
        try {
            // Uses reflection to replace the XMP parser's private static DocumentBuilderFactory
            // with the DSS secure factory. The XMPMetaParser.parse call in detectMetadata then
            // parses PDF XMP packets with that factory.
            Field fieldFactory = Class.forName("com.adobe.internal.xmp.impl.XMPMetaParser").getDeclaredField("factory");
            fieldFactory.setAccessible(true);
            fieldFactory.set(null, DomUtils.getSecureDocumentBuilderFactory());
            fieldFactory.setAccessible(false);
        } catch (Exception ex) {
            // A failure here makes class initialization fail, so AbstractBlob and its subclasses
            // cannot load at all rather than run with the default XMP parser factory.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Set once veraPDF's Greenfield foundry has been initialised. It is shared by all blobs in the
     * JVM and is read or written only while holding the lock on
     * VeraGreenfieldFoundryProvider.class.
     */
    private static boolean verapdfInitialized = false;

    /**
     * These public setters cannot change a blob's name or MIME type, because both always throw.
     * This keeps the type checks consistent with the cached metadata and container entries.
     */
    @Override
    public final void setName(String name) {
        throw new IllegalStateException();
    }

    @Override
    public final void setMimeType(MimeType mimeType) {
        throw new IllegalStateException();
    }

    /**
     * The is* checks dereference mimeType, so a blob constructed without a MIME type throws
     * NullPointerException from them.
     */
    @Override
    public final boolean isTxt() {
        return mimeType.equals(BlobType.TEXT_PLAIN);
    }

    @Override
    public final boolean isPdf() {
        return mimeType.equals(BlobType.APPLICATION_PDF);
    }

    @Override
    public final boolean isRtf() {
        return mimeType.equals(BlobType.APPLICATION_RTF);
    }

    @Override
    public final boolean isPng() {
        return mimeType.equals(BlobType.IMAGE_PNG);
    }

    /**
     * True for any of the five image types; PNG counts both here and in isPng.
     */
    @Override
    public final boolean isImage() {
        return mimeType.equals(BlobType.IMAGE_BMP)
                || mimeType.equals(BlobType.IMAGE_GIF)
                || mimeType.equals(BlobType.IMAGE_JPEG)
                || mimeType.equals(BlobType.IMAGE_PNG)
                || mimeType.equals(BlobType.IMAGE_TIFF);
    }

    @Override
    public final boolean isMsWord() {
        return mimeType.equals(BlobType.APPLICATION_MSWORD)
                || mimeType.equals(BlobType.APPLICATION_VND_OPENXMLFORMATS_OFFICEDOCUMENT_WORDPROCESSINGML_DOCUMENT);
    }

    @Override
    public final boolean isOpenDocumentWord() {
        return mimeType.equals(BlobType.APPLICATION_VND_OASIS_OPENDOCUMENT_TEXT);
    }

    /**
     * Checks only the suffix of the subtype, so plain and structured-syntax XML types both match.
     * For example, "text/xml" (subtype "xml") and "application/foo+xml" (subtype "foo+xml") both
     * return true.
     */
    @Override
    public final boolean isXml() {
        return MediaType.parse(mimeType.getMimeTypeString()).getSubtype().endsWith("xml");
    }

    @Override
    public final boolean isXmlDataContainer() {
        return mimeType.equals(BlobType.APPLICATION_VND_GOV_SK_XMLDATACONTAINER_XML);
    }

    /**
     * Reads the detected metadata, so the first call on an XML blob parses the whole document.
     * Returns true only when the root element's namespace declaration starts with one of the two
     * form namespace prefixes.
     */
    @Override
    public final boolean isElectronicForm() {
        return isXml()
                && getMetadata().get("pyXmlRootElementNamespaceUri") != null
                && (getMetadata().get("pyXmlRootElementNamespaceUri").toString()
                .startsWith("http://www.justice.gov.sk/Forms")
                || getMetadata().get("pyXmlRootElementNamespaceUri").toString()
                .startsWith("http://schemas.gov.sk/form/"));
    }

    @Override
    public final boolean isAsic() {
        return isAsics() || isAsice();
    }

    @Override
    public final boolean isAsics() {
        return mimeType.equals(BlobType.APPLICATION_VND_ETSI_ASIC_S_ZIP);
    }

    @Override
    public final boolean isAsice() {
        return mimeType.equals(BlobType.APPLICATION_VND_ETSI_ASIC_E_ZIP);
    }

    /**
     * The ASiC MIME type check runs first, so the DSS validator factory only inspects ASiC blobs;
     * isSupported then decides from the container itself whether it is CAdES-signed.
     */
    @Override
    public final boolean isAsicWithCades() {
        return isAsic() && new ASiCContainerWithCAdESValidatorFactory().isSupported(this);
    }

    @Override
    public final boolean isAsicWithXades() {
        return isAsic() && new ASiCContainerWithXAdESValidatorFactory().isSupported(this);
    }

    /**
     * Covers the two older ZEP forms: an XML envelope recognised by its extension and a ZIP
     * recognised by its extension.
     */
    @Override
    public final boolean isLegacyZep() {
        return isXadesZep() || isZepf();
    }

    /**
     * An XML-typed blob whose name ends in .zep, .zepx or .xzep, ignoring case (e.g.
     * "Podanie.ZEPX"). A null name throws.
     */
    private boolean isXadesZep() {
        return mimeType.equals(BlobType.APPLICATION_XML)
                && (getName().toLowerCase().endsWith(".zep")
                        || getName().toLowerCase().endsWith(".zepx")
                        || getName().toLowerCase().endsWith(".xzep"));
    }

    /**
     * A ZIP-typed blob named *.zep. The same .zep extension with an XML type is taken by
     * isXadesZep instead, so the MIME type decides between the two.
     */
    private boolean isZepf() {
        return mimeType.equals(BlobType.APPLICATION_ZIP)
                && getName().toLowerCase().endsWith(".zep");
    }

    /**
     * Each of these four checks matches one branch in getContainedBlobs. A false result makes
     * getContainedBlobs return null.
     */
    @Override
    public final boolean isContainer() {
        return isAsic() || isXmlDataContainer() || isXadesZep() || isZepf();
    }

    /**
     * Computes the metadata once, on first request, and returns the same map afterwards. It is
     * synchronized, so concurrent first calls run detection only once. detectMetadata never
     * throws, so a failed detection caches whatever entries were added before the failure,
     * possibly none.
     */
    @Override
    public synchronized Map<String, Object> getMetadata() {
        if (metadata == null) {
            metadata = detectMetadata();
        }
        return metadata;
    }

    /**
     * Renders the zero-based page at 18 DPI, a quarter of the 72-points-per-inch page size; a 595
     * by 842 point page gives an image of about 148 by 210 pixels. Each call reloads the PDF
     * through openStream.
     */
    @Override
    public final BufferedImage getThumbnail(int pageIndex) throws IOException {
      if (isPdf()) {
        try (
              InputStream inputStream = openStream();
              RandomAccessRead randomAccessRead = new RandomAccessReadBuffer(inputStream);
              PDDocument pdDocument = Loader.loadPDF(randomAccessRead)) {

        PDFRenderer pdfRenderer = new PDFRenderer(pdDocument);
        BufferedImage bim = pdfRenderer.renderImageWithDPI(pageIndex, 18f);
        return bim;
      }
      }

      // A non-PDF blob yields null rather than an exception.
      return null;
    }

    /**
     * Builds a fresh map of "py"-prefixed keys that depends on the type. PDFs get page count,
     * version, encryption flag, XMP producer and creator tool, and a verified PDF/A flavour. XML
     * gets the root element name and namespace, and XML data containers also get their data and
     * schema details. Any exception is logged and the entries gathered so far are returned, so
     * callers must treat every key as optional.
     */
    private Map<String, Object> detectMetadata() {
        Map<String,Object> tempMetadata = new HashMap<>();
        try {
            if (isPdf()) {
                String pdfArchiveFlavourCandidate = null;
                try (
                        InputStream inputStream = openStream();
                        RandomAccessRead randomAccessRead = new RandomAccessReadBuffer(inputStream);
                        PDDocument pdDocument = Loader.loadPDF(randomAccessRead)) {

                    tempMetadata.put("pyNumberOfPages", pdDocument.getNumberOfPages());
                    // The version is stored as text, so a float 1.7 becomes "1.7". The encryption
                    // flag is also the string "true" or "false", not a Boolean.
                    tempMetadata.put("pyPdfVersion", "" + pdDocument.getVersion());
                    String isEncrypted = pdDocument.isEncrypted() ? "true" : "false";
                    tempMetadata.put("pyPdfIsEncrypted", isEncrypted);
                    // Only a catalog with an XMP metadata stream is read. PDFs without one get no
                    // producer, tool or PDF/A candidate.
                    if (pdDocument.getDocumentCatalog() != null && pdDocument.getDocumentCatalog().getMetadata() != null) {
                        try (InputStream xmpMetadataStream = pdDocument.getDocumentCatalog().getMetadata().exportXMPMetadata()) {
                            XMPMeta pdfMetadata = XMPMetaParser.parse(xmpMetadataStream, null);
                            String producer = pdfMetadata.getPropertyString("http://ns.adobe.com/pdf/1.3/", "Producer");
                            if (producer != null) {
                                tempMetadata.put("pyPdfProducer", producer);
                            }
                            String creatorTool = pdfMetadata.getPropertyString("http://ns.adobe.com/xap/1.0/", "CreatorTool");
                            if (creatorTool != null) {
                                tempMetadata.put("pyPdfCreatorTool", creatorTool);
                            }
                            // The PDF/A identification schema supplies the part number and the
                            // conformance letter. Both must be present to form a candidate; for
                            // example, part 2 and conformance "B" give "2b".
                            Integer pdfaIdentificationPart = pdfMetadata.getPropertyInteger("http://www.aiim.org/pdfa/ns/id/", "part");
                            String pdfaIdentificationConformance = pdfMetadata.getPropertyString("http://www.aiim.org/pdfa/ns/id/", "conformance");
                            if (pdfaIdentificationPart != null && pdfaIdentificationConformance != null) {
                                pdfArchiveFlavourCandidate = pdfaIdentificationPart + pdfaIdentificationConformance.toLowerCase();
                            }
                        }
                    }
                }
                // The claimed flavour is stored only after veraPDF confirms the file conforms to
                // it. This re-reads the file from openStream after the PDFBox document has been
                // closed.
                if (pdfArchiveFlavourCandidate != null && verifyPDFAFlavour(PDFAFlavour.fromString(pdfArchiveFlavourCandidate))) {
                    tempMetadata.put("pyPdfaFlavour", pdfArchiveFlavourCandidate);
                }
            } else if (isXml()) {
                // XML is parsed with the DSS secure builder factory. The root's local name and
                // namespace are recorded for every XML type, and isElectronicForm later reads
                // them.
                Document document;
                try (InputStream inputStream = openStream()) {
                    document = DomUtils.getSecureDocumentBuilderFactory().newDocumentBuilder().parse(inputStream);
                }
                String rootElementName = document.getDocumentElement().getLocalName();
                tempMetadata.put("pyXmlRootElementName", rootElementName);
                // The namespace is read from the root's own declaration attribute. With root
                // <f:Form xmlns:f="urn:x">, the prefix "f" selects attribute "xmlns:f" and yields
                // "urn:x"; with no prefix, the default "xmlns" attribute is read.
                String rootElementNamespacePrefix = document.getDocumentElement().getPrefix();
                String rootElementNamespaceAttribute = "xmlns";
                if (rootElementNamespacePrefix != null && !rootElementNamespacePrefix.isEmpty()) {
                    rootElementNamespaceAttribute = rootElementNamespaceAttribute + ":" + rootElementNamespacePrefix;
                }
                // getAttribute returns an empty string for a missing attribute, so the empty check
                // leaves the key out when the root declares no matching namespace.
                Object rootElementNamespaceUri = document.getDocumentElement().getAttribute(rootElementNamespaceAttribute);
                if (rootElementNamespaceUri != null && !rootElementNamespaceUri.toString().isEmpty()) {
                    tempMetadata.put("pyXmlRootElementNamespaceUri", rootElementNamespaceUri.toString());
                }
                // Data containers are unmarshalled a second time through JAXB, on a third stream,
                // to read the XMLData content type, identifier and version and the schema details.
                if (isXmlDataContainer()) {
                    JAXBContext jaxbContext = JAXBContext.newInstance(XMLDataContainerCType.class);
                    Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
                    JAXBElement<XMLDataContainerCType> xmlDataContainer;
                    try (InputStream inputStream = openStream()) {
                        xmlDataContainer = (JAXBElement<XMLDataContainerCType>) jaxbUnmarshaller.unmarshal(inputStream);
                    }
                    tempMetadata.put("pyXmlDcXMLDataContentType", xmlDataContainer.getValue().getXMLData().getContentType().value());
                    if (xmlDataContainer.getValue().getXMLData().getIdentifier() != null) {
                        tempMetadata.put("pyXmlDcXMLDataIdentifier", xmlDataContainer.getValue().getXMLData().getIdentifier());
                    }
                    if (xmlDataContainer.getValue().getXMLData().getVersion() != null) {
                        tempMetadata.put("pyXmlDcXMLDataVersion", xmlDataContainer.getValue().getXMLData().getVersion());
                    }
                    // Referenced schemas contribute their declared digest method, Base64 digest
                    // value and transform algorithm for both the XSD and the presentation schema.
                    // The presentation schema also contributes its content type and media
                    // destination description.
                    if (xmlDataContainer.getValue().getUsedSchemasReferenced() != null) {
                        tempMetadata.put("pyXmlDcUsedSchemas", "referenced");
                        tempMetadata.put("pyXmlDcUsedXSDReferenceDigestMethod", xmlDataContainer.getValue().getUsedSchemasReferenced().getUsedXSDReference().getDigestMethod());
                        tempMetadata.put("pyXmlDcUsedXSDReferenceDigestValue", new String(Base64.getEncoder().encode(xmlDataContainer.getValue().getUsedSchemasReferenced().getUsedXSDReference().getDigestValue()), StandardCharsets.UTF_8));
                        tempMetadata.put("pyXmlDcUsedXSDReferenceTransformAlgorithm", xmlDataContainer.getValue().getUsedSchemasReferenced().getUsedXSDReference().getTransformAlgorithm());
                        tempMetadata.put("pyXmlDcUsedPresentationSchemaReferenceDigestMethod", xmlDataContainer.getValue().getUsedSchemasReferenced().getUsedPresentationSchemaReference().getDigestMethod());
                        tempMetadata.put("pyXmlDcUsedPresentationSchemaReferenceDigestValue", new String(Base64.getEncoder().encode(xmlDataContainer.getValue().getUsedSchemasReferenced().getUsedPresentationSchemaReference().getDigestValue()), StandardCharsets.UTF_8));
                        tempMetadata.put("pyXmlDcUsedPresentationSchemaReferenceTransformAlgorithm", xmlDataContainer.getValue().getUsedSchemasReferenced().getUsedPresentationSchemaReference().getTransformAlgorithm());
                        tempMetadata.put("pyXmlDcUsedPresentationSchemaReferenceContentType", xmlDataContainer.getValue().getUsedSchemasReferenced().getUsedPresentationSchemaReference().getContentType().value());
                        tempMetadata.put("pyXmlDcUsedPresentationSchemaReferenceMediaDestinationTypeDescription", xmlDataContainer.getValue().getUsedSchemasReferenced().getUsedPresentationSchemaReference().getMediaDestinationTypeDescription());
                    } else if (xmlDataContainer.getValue().getUsedSchemasEmbedded() != null) {
                        tempMetadata.put("pyXmlDcUsedSchemas", "embedded");
                        tempMetadata.put("pyXmlDcUsedPresentationSchemaEmbeddedContentType", xmlDataContainer.getValue().getUsedSchemasEmbedded().getUsedPresentationSchemaEmbedded().getContentType().value());
                        tempMetadata.put("pyXmlDcUsedPresentationSchemaEmbeddedMediaDestinationTypeDescription", xmlDataContainer.getValue().getUsedSchemasEmbedded().getUsedPresentationSchemaEmbedded().getMediaDestinationTypeDescription());
                        // Selects the first child element of UsedXSDEmbedded by local names only,
                        // so any namespace prefix matches. The element is then serialized with the
                        // secure transformer.
                        Element usedXSDEmbeddedElement = (Element)
                                XPathFactory.newInstance().newXPath().evaluate("/*[local-name()='XMLDataContainer']/*[local-name()='UsedSchemasEmbedded']/*[local-name()='UsedXSDEmbedded']/*[1]", document, XPathConstants.NODE);
                        byte[] usedXSDEmbedded;
                        try {
                            Transformer transformer = DomUtils.getSecureTransformerFactory().newTransformer();
                            DOMSource usedXSDEmbeddedDomSource = new DOMSource(usedXSDEmbeddedElement);
                            try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
                                StreamResult result = new StreamResult(outputStream);
                                transformer.transform(usedXSDEmbeddedDomSource, result);
                                usedXSDEmbedded = outputStream.toByteArray();
                            }
                        } catch (IOException ex) {
                            throw new RuntimeException(ex);
                        }
                        // The bytes are canonicalized with inclusive Canonical XML 1.0 without
                        // comments. Every whitespace run is then removed, including whitespace
                        // inside tags and text, so inputs that differ only in whitespace give the
                        // same bytes and the same digest.
                        byte[] canonicalizedUsedXSDEmbedded = new String(XMLCanonicalizer.createInstance("http://www.w3.org/TR/2001/REC-xml-c14n-20010315").canonicalize(usedXSDEmbedded), StandardCharsets.UTF_8).replaceAll("\\s+", "").getBytes(StandardCharsets.UTF_8);
                        // MessageDigest accepts the algorithm OID as an alias of SHA-256. The
                        // 32-byte digest is stored as 44 Base64 characters.
                        byte[] canonicalizedUsedXSDEmbeddedDigestValue = MessageDigest.getInstance(DigestAlgorithm.SHA256.getOid()).digest(canonicalizedUsedXSDEmbedded);
                        tempMetadata.put("pyXmlDcUsedXSDEmbeddedDigestValue", new String(Base64.getEncoder().encode(canonicalizedUsedXSDEmbeddedDigestValue), StandardCharsets.UTF_8));
                        // Applies the same serialize, canonicalize, strip and hash steps as for
                        // the XSD, to the first child element of UsedPresentationSchemaEmbedded.
                        Element usedPresentationSchemaEmbeddedElement = (Element)
                                XPathFactory.newInstance().newXPath().evaluate("/*[local-name()='XMLDataContainer']/*[local-name()='UsedSchemasEmbedded']/*[local-name()='UsedPresentationSchemaEmbedded']/*[1]", document, XPathConstants.NODE);
                        byte[] usedPresentationSchemaEmbedded;
                        try {
                            Transformer transformer = DomUtils.getSecureTransformerFactory().newTransformer();
                            DOMSource usedPresentationSchemaEmbeddedDomSource = new DOMSource(usedPresentationSchemaEmbeddedElement);
                            try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
                                StreamResult result = new StreamResult(outputStream);
                                transformer.transform(usedPresentationSchemaEmbeddedDomSource, result);
                                usedPresentationSchemaEmbedded = outputStream.toByteArray();
                            }
                        } catch (IOException ex) {
                            throw new RuntimeException(ex);
                        }
                        byte[] canonicalizedUsedPresentationSchemaEmbedded = new String(XMLCanonicalizer.createInstance("http://www.w3.org/TR/2001/REC-xml-c14n-20010315").canonicalize(usedPresentationSchemaEmbedded), StandardCharsets.UTF_8).replaceAll("\\s+", "").getBytes(StandardCharsets.UTF_8);
                        byte[] canonicalizedUsedPresentationSchemaEmbeddedDigestValue = MessageDigest.getInstance(DigestAlgorithm.SHA256.getOid()).digest(canonicalizedUsedPresentationSchemaEmbedded);
                        tempMetadata.put("pyXmlDcUsedPresentationSchemaEmbeddedDigestValue", new String(Base64.getEncoder().encode(canonicalizedUsedPresentationSchemaEmbeddedDigestValue), StandardCharsets.UTF_8));
                    } else {
                        // Neither schema variant is present. The exception is caught below, so the
                        // blob keeps the root and XMLData entries already added but gets no schema
                        // keys.
                        throw new IllegalArgumentException("Used schemas not defined!");
                    }
                }
            }
        } catch (Exception ex) {
            // Metadata errors never reach the caller; they are only logged with the blob name.
            logger.error("Error getting metadata for " + getName(), ex);
        }
        return tempMetadata;
    }

    /**
     * Validates the file with veraPDF against the flavour it claims and returns true only for a
     * non-null compliant result. veraPDF's encryption, parsing and validation exceptions are
     * logged and give false, while IOException propagates to the catch in detectMetadata.
     */
    private boolean verifyPDFAFlavour(PDFAFlavour indicatedValue) throws IOException {
        // The Greenfield foundry is initialised once per JVM. The check and the set happen under
        // one lock, so concurrent first calls do not initialise it twice.
        synchronized (VeraGreenfieldFoundryProvider.class) {
            if (!verapdfInitialized) {
                VeraGreenfieldFoundryProvider.initialise();
                verapdfInitialized = true;
            }
        }
        try {
            // Separate default foundry instances are obtained for the parser and the validator.
            // try-with-resources closes all five resources in reverse order of opening, even when
            // validation throws.
            try (
                    InputStream inputStream = this.openStream();
                    VeraPDFFoundry veraPDFFoundryForParser = Foundries.defaultInstance();
                    PDFAParser pdfaParser = veraPDFFoundryForParser.createParser(inputStream, indicatedValue);
                    VeraPDFFoundry veraPDFFoundryForValidator = Foundries.defaultInstance();
                    PDFAValidator validator = veraPDFFoundryForValidator.createValidator(indicatedValue, false)) {

                ValidationResult validationResult = validator.validate(pdfaParser);
                return validationResult != null && validationResult.isCompliant();
            }
        }  catch (EncryptedPdfException | ModelParsingException | ValidationException e) {
            logger.error("VeraPDF validation error for " + getName(), e);
        }
        return false;
    }

    /**
     * CommonDocument caches computed digests in digestMap. Clearing it first makes every call hash
     * the current content again instead of returning a stored value.
     */
    @Override
    public Digest getDigest(DigestAlgorithm digestAlgorithm) {
        digestMap.clear();
        return super.getDigest(digestAlgorithm);
    }

    /**
     * Extracts only the signed data documents of an ASiC container, each wrapped in a MemoryBlob;
     * signature and manifest files are not returned. CAdES is tried before XAdES, and a container
     * matching neither throws, which getContainedBlobs wraps.
     */
    private List<Blob> getSignatureContainerEntries() {
        ASiCContent asicContent;
        if (this.isAsicWithCades()) {
            ASiCWithCAdESContainerExtractor extractor = new ASiCWithCAdESContainerExtractor(this);
            asicContent = extractor.extract();
        } else if (this.isAsicWithXades()) {
            ASiCWithXAdESContainerExtractor extractor = new ASiCWithXAdESContainerExtractor(this);
            asicContent = extractor.extract();
        } else {
            throw new IllegalStateException("Could not determine ASiC type.");
        }
        List<Blob> entries = new ArrayList<>();
        for (DSSDocument dssDocument : asicContent.getSignedDocuments()) {
            entries.add(new MemoryBlob(dssDocument));
        }
        return entries;
    }

    /**
     * Parses a ZEP XML envelope and turns each Object child with a non-empty Id into one entry
     * named after that Id. Base64-encoded objects become binary entries whose extension comes from
     * their leading bytes; other objects become XML entries from their first child element.
     * Objects without an Id, or whose first element is one of the four verification data elements,
     * are skipped.
     */
    private List<Blob> getXadesZepEntries() throws Exception {
        Document document;
        try (InputStream inputStream = openStream()) {
            document = DomUtils.getSecureDocumentBuilderFactory().newDocumentBuilder().parse(inputStream);
        }
        List<Blob> entries = new ArrayList<>();
        XPath xpath = XPathFactory.newInstance().newXPath();
        // Matching on local names ignores namespaces, so objects are found whatever prefix they
        // use. Only Object elements directly under a DataEnvelope root are considered.
        NodeList objectNodes = (NodeList) xpath
                .evaluate("/*[local-name()='DataEnvelope']/*[local-name()='Object']",
                        document, XPathConstants.NODESET);
        if (objectNodes != null) {
            for (int i = 0; i < objectNodes.getLength(); i++) {
                Node objectNode = objectNodes.item(i);
                if (objectNode.hasAttributes()
                        && objectNode.getAttributes().getNamedItem("Id") != null
                        && objectNode.getAttributes().getNamedItem("Id").getTextContent() != null
                        && !objectNode.getAttributes().getNamedItem("Id").getTextContent().isEmpty()) {

                    String objectId = objectNode.getAttributes().getNamedItem("Id").getTextContent();

                    // Both the short "base64" value and the XML Signature Base64 URI mark binary
                    // content. Any other Encoding value falls through to the XML branch.
                    if (objectNode.hasAttributes()
                            && objectNode.getAttributes().getNamedItem("Encoding") != null
                            && (objectNode.getAttributes().getNamedItem("Encoding").getTextContent().equals("base64")
                                || objectNode.getAttributes().getNamedItem("Encoding").getTextContent().equals("http://www.w3.org/2000/09/xmldsig#base64"))) {

                        byte[] pdfHeader = "%PDF-".getBytes();
                        byte[] pngHeader = {(byte) 0x89, (byte) 0x50, (byte) 0x4E, (byte) 0x47, (byte) 0x0D, (byte) 0x0A, (byte) 0x1A, (byte) 0x0A};

                        String objectBase64Data = objectNode.getTextContent();
                        // The MIME decoder skips line breaks, whitespace and other characters
                        // outside the Base64 alphabet. getContainedBlobs wraps any decoding error.
                        byte[] objectData = Base64.getMimeDecoder().decode(objectBase64Data);
                        String objectExtension;
                        // The extension comes from the decoded bytes, not from the envelope. Data
                        // starting with "%PDF-" gets "pdf", data starting with the pngHeader bytes
                        // gets "png", and anything else, including data shorter than a header,
                        // gets "txt". For example, Id "doc1" with PDF data gives "doc1.pdf".
                        if (objectData.length >= pdfHeader.length
                                && Arrays.compare(objectData, 0, pdfHeader.length, pdfHeader, 0, pdfHeader.length) == 0) {
                            objectExtension = "pdf";
                        } else if (objectData.length >= pngHeader.length
                                && Arrays.compare(objectData, 0, pngHeader.length, pngHeader, 0, pngHeader.length) == 0) {
                            objectExtension = "png";
                        } else {
                            objectExtension = "txt";
                        }
                        Blob entry = new MemoryBlob(objectData, objectId + "." + objectExtension);
                        entries.add(entry);
                    } else if (firstElementChild(objectNode) != null && (!firstElementChild(objectNode).getNodeName().equals("XMLVerificationDataReferences")
                            && !firstElementChild(objectNode).getNodeName().equals("PDFVerificationData")
                            && !firstElementChild(objectNode).getNodeName().equals("PNGVerificationData")
                            && !firstElementChild(objectNode).getNodeName().equals("TXTVerificationData"))) {
                        // Reached when the Object's first child element is not a verification data
                        // element; the comparison uses the node name as written, prefix included.
                        // That element alone is serialized into "<Id>.xml".
                        Transformer transformer = DomUtils.getSecureTransformerFactory().newTransformer();
                        DOMSource domSource = new DOMSource(firstElementChild(objectNode));
                        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
                            StreamResult result = new StreamResult(outputStream);
                            transformer.transform(domSource, result);
                            Blob entry = new MemoryBlob(outputStream.toByteArray(), objectId + ".xml");
                            entries.add(entry);
                        }
                    }
                }
            }
        }
        return entries;
    }

    /**
     * Returns the first child that is an element, skipping text such as indentation, and comments.
     * It returns null when there is none, which makes getXadesZepEntries skip an Object without
     * child elements.
     */
    private static Node firstElementChild(Node parent) {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                return child;
            }
        }
        return null;
    }

    /**
     * Reads a ZEPf ZIP and returns one entry taken from the first non-directory .eml file in it,
     * matched ignoring case. That message must be single-part and carry exactly one
     * Content-Disposition header starting with "filename=". A multipart message gives an empty
     * list, and any other mismatch ends in IllegalArgumentException.
     */
    private List<Blob> getZepfEntry() throws Exception {
        try (ZipInputStream zipInputStream = new ZipInputStream(openStream())) {
            ZipEntry zipEntry;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                if (!zipEntry.isDirectory() && zipEntry.getName().toLowerCase().endsWith(".eml")) {
                    try (ByteArrayOutputStream zipEntryBytes = new ByteArrayOutputStream()) {
                        // The entry's bytes are copied into memory first, so MimeMessage parses
                        // only this entry's content.
                        zipInputStream.transferTo(zipEntryBytes);
                        try (ByteArrayInputStream inputStream = new ByteArrayInputStream(zipEntryBytes.toByteArray())) {
                            // The MimeMessage is built with a null Session and parses the bytes
                            // without mail session properties.
                            MimeMessage eml = new MimeMessage((Session) null, inputStream);
                            if (eml.getContent() instanceof Multipart) {
                                logger.warn("No handling implemented for a multipart ZEPf container.");
                                return new ArrayList<>();
                            }
                            String[] contentDisposition = eml.getHeader("Content-Disposition");
                            if (contentDisposition != null && contentDisposition.length == 1
                                    && contentDisposition[0].startsWith("filename=")) {
                                // The quotes are removed and the value is re-decoded. If UTF-8
                                // bytes were read one byte per character, taking those characters
                                // back as ISO-8859-1 bytes and decoding them as UTF-8 restores the
                                // name: "Ã¡" becomes "á", while an ASCII name such as "zmluva.pdf"
                                // is unchanged.
                                String entryName = new String(contentDisposition[0].replaceAll("^filename=", "").replace("\"", "").getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                                Object emlContent = eml.getContent();
                                Blob entry;
                                // A Base64 transfer-encoded body arrives as a decoding stream; it
                                // is read into the entry and then closed explicitly. Other streams
                                // are closed by try-with-resources.
                                if (emlContent instanceof BASE64DecoderStream) {
                                    entry = new MemoryBlob((BASE64DecoderStream)emlContent, entryName);
                                    ((BASE64DecoderStream)emlContent).close();
                                } else if (emlContent instanceof InputStream) {
                                    try (InputStream emlStream = (InputStream) emlContent) {
                                        entry = new MemoryBlob(emlStream.readAllBytes(), entryName);
                                    }
                                } else {
                                    // Content that is not a stream, such as a String body, is
                                    // stored as its text encoded in UTF-8.
                                    entry = new MemoryBlob(eml.getContent().toString().getBytes(StandardCharsets.UTF_8), entryName);
                                }
                                return List.of(entry);
                            }
                        }
                    }
                    // Only the first .eml entry is considered
                    break;
                }
            }
        }
        // Reached when there is no .eml entry, or when the first one lacks the required header.
        throw new IllegalArgumentException("Container data not found.");
    }

    /**
     * Unmarshals an XML data container and returns a one-element list holding its XMLData payload
     * as a standalone XML blob named after the payload root; root element Form gives "Form.xml".
     * The container's pyXmlDc metadata is copied onto that entry.
     */
    private List<Blob> getXmlDataContainerEntry() throws Exception {
        JAXBContext jaxbContext = JAXBContext.newInstance(XMLDataContainerCType.class);
        Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
        JAXBElement<XMLDataContainerCType> xmlDataContainer;
        try (InputStream inputStream = this.openStream()) {
            xmlDataContainer = (JAXBElement<XMLDataContainerCType>) jaxbUnmarshaller.unmarshal(inputStream);
        }
        // XMLData is mixed content. Non-element items such as whitespace text are dropped and
        // exactly one element must remain, so zero or several elements throw
        // IllegalArgumentException.
        List<Object> elements = xmlDataContainer.getValue().getXMLData().getContent().stream().filter(content -> content instanceof Element).collect(Collectors.toList());
        if (elements.isEmpty()) {
            throw new IllegalArgumentException("Cannot have empty XMLData!");
        } else if (elements.size() > 1) {
            throw new IllegalArgumentException("Cannot have more than one element under a XMLData!");
        }

        // The element is deep-imported into a new document, so it is serialized as the root of its
        // own document, apart from the container.
        Document xmlDataContentDocument = DomUtils.getSecureDocumentBuilderFactory().newDocumentBuilder().newDocument();
        Node xmlDataContent = xmlDataContentDocument.importNode((Element) elements.get(0), true);
        xmlDataContentDocument.appendChild(xmlDataContent);
        Transformer transformer = DomUtils.getSecureTransformerFactory().newTransformer();
        DOMSource domSource = new DOMSource(xmlDataContentDocument.getDocumentElement());
        Blob entry;
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {

            StreamResult result = new StreamResult(outputStream);
            transformer.transform(domSource, result);
            entry = new MemoryBlob(outputStream.toByteArray(), xmlDataContent.getLocalName() + ".xml");
        }

        // Reading the entry's metadata first runs the entry's own detection. The container's
        // pyXmlDc values are then added to that map and overwrite any detected keys of the same
        // name.
        List<String> xdcSpecificProperties = this.getMetadata().keySet().stream()
                .filter(property -> property.startsWith("pyXmlDc")).collect(Collectors.toList());
        for (String property : xdcSpecificProperties) {
            entry.getMetadata().put(property, this.getMetadata().get(property));
        }

        List<Blob> proformaList = new ArrayList<>();
        proformaList.add(entry);
        return proformaList;
    }

    /**
     * Cache for getContainedBlobs. It stays null until the first successful extraction, so a
     * failed extraction is tried again on the next call.
     */
    private List<Blob> containedBlobs;

    @Override
    public List<Blob> getContainedBlobs() {
        try {
            // If this is not a container, return null
            if (!isContainer()) {
                return null;
            }
            if (containedBlobs == null) {
                // The branches are chosen by MIME type, with the ZEP checks also using the name
                // extension. ASiC covers both CAdES and XAdES containers.
                if (this.isAsic()) {
                    containedBlobs = getSignatureContainerEntries();
                } else if (this.isXadesZep()) {
                    containedBlobs = getXadesZepEntries();
                } else if (this.isZepf()) {
                    containedBlobs = getZepfEntry();
                } else if (this.isXmlDataContainer()) {
                    containedBlobs = getXmlDataContainerEntry();
                } else {
                    throw new IllegalStateException("Unsupported container type!");
                }
            }
            return containedBlobs;
        } catch (Exception ex) {
            // Any failure in the extraction helpers, checked or unchecked, reaches callers as a
            // RuntimeException with the cause attached.
            throw new RuntimeException("Could not get container entries", ex);
        }
    }

}
