/*
 * Turns input blobs into archival formats: images are re-encoded as PNG, XML is wrapped into an
 * XML Data Container (XDC), and other documents are converted to a PDF archive by each
 * implementation. The static checks isTransformable and isTransformed let callers decide whether a
 * blob can be converted and whether conversion is still needed. Both XDC builders follow the same
 * order: marshal a JAXB header into a DOM, graft the parsed input XML into its XMLData element,
 * serialize the DOM to bytes, and validate the bytes against the bundled XMLDataContainer.xsd
 * before returning them. One builder embeds the XSD and XSLT in the container. The other
 * references them by URI, together with a SHA-256 digest of their inclusive canonical form.
 */
package com.meldetix.podpisuj.desktopapp.operation.blob.format;

import com.meldetix.podpisuj.desktopapp.commons.XmlUtils;
import com.meldetix.podpisuj.desktopapp.io.Blob;
import com.meldetix.podpisuj.desktopapp.io.MemoryBlob;
import com.meldetix.podpisuj.desktopapp.io.format.xdc.ObjectFactory;
import com.meldetix.podpisuj.desktopapp.io.format.xdc.UsedPresentationSchemaContentTypeType;
import com.meldetix.podpisuj.desktopapp.io.format.xdc.UsedPresentationSchemaEmbeddedCType;
import com.meldetix.podpisuj.desktopapp.io.format.xdc.UsedPresentationSchemaReferenceSCType;
import com.meldetix.podpisuj.desktopapp.io.format.xdc.UsedSchemasEmbeddedCType;
import com.meldetix.podpisuj.desktopapp.io.format.xdc.UsedSchemasReferencedCType;
import com.meldetix.podpisuj.desktopapp.io.format.xdc.UsedXSDEmbeddedCType;
import com.meldetix.podpisuj.desktopapp.io.format.xdc.UsedXSDReferenceSCType;
import com.meldetix.podpisuj.desktopapp.io.format.xdc.XMLDataCType;
import com.meldetix.podpisuj.desktopapp.io.format.xdc.XMLDataContainerCType;
import com.meldetix.podpisuj.desktopapp.io.format.xdc.XMLDataContentTypeType;

import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.xml.utils.DomUtils;
import eu.europa.esig.dss.xml.utils.XMLCanonicalizer;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Objects;

import javax.imageio.ImageIO;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public interface FormatFactory {
    
    /**
     * Turns an OID into a URN. Joined with the SHA-256 OID, it forms the DigestMethod value
     * written by the referenced-schema builder.
     */
    static final String OID_NAMESPACE_PREFIX = "urn:oid:";
    
    /**
     * Does some quick and simple tests to make sure that the input blob is
     * a document that is known to be transformable. It doesn't mean that
     * it is guaranteed that the document will definitely be transformed,
     * specific implementations of FormatFactory can still return
     * blobs as not transformable.
     */
    static boolean isTransformable(Blob blob) {
        // True as soon as any one type test matches. A PDF passes even if it is already an
        // archive, so callers use isTransformed to skip work that is not needed.
        return blob.isImage()
                || blob.isXml()
                || blob.isTxt()
                || blob.isMsWord()
                || blob.isOpenDocumentWord()
                || blob.isPdf();
    }
    
    /**
     * Basic checks to see if the document is already in an archival format.
     */
    static boolean isTransformed(Blob blob) {
        // PNG and XML Data Container blobs always count as archival, with no further checks. A PDF
        // counts only through its metadata.
        return blob.isPng()
                || blob.isXmlDataContainer()
                // a PDF counts as archived if "pyPdfaFlavour" matches one
                // of the recognized PDF/A part and conformance level combinations;
                // if nothing is there, the text comparison will fail.
                || (blob.isPdf() && ("" + blob.getMetadata().get("pyPdfaFlavour")).matches("1a|1b|2a|2b|2u|3a|3b|3u"));
    }
    
    /**
     * FormatOperation asks this only for inputs that are neither images nor XML. A false result
     * makes it cancel rather than fail.
     */
    boolean canTransform(Blob input);

    boolean canBootstrap();
    
    /**
     * FormatOperation treats the returned blob as a failure unless its metadata carries a non-null
     * "pyPdfaFlavour".
     */
    Blob convertDocumentToPdfArchive(Blob input) throws IOException;
    
    /**
     * Decodes the input with ImageIO and re-encodes it as PNG fully in memory. The input stream is
     * closed before returning.
     */
    default Blob convertImageToPng(Blob input) throws IOException {
        Blob blob;
        
        try (InputStream inputStream = input.openStream()) {
            BufferedImage inputImage = ImageIO.read(inputStream);
            
            if (inputImage == null) {
                // A null result from ImageIO.read means no installed reader could decode the
                // input. The caller gets null instead of an exception and turns it into a "not
                // successful" error.
                return null;
            } else {
                try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
                    boolean result = ImageIO.write(inputImage, "png", outputStream);
                    
                    // ImageIO.write returns false when no PNG writer accepts this image, so that
                    // case is raised as an exception rather than returning an empty blob.
                    if (result == false) {
                        throw new RuntimeException("ImageIO.write returned false.");
                    }
                    
                    // The name keeps the original extension, for example "scan.jpg" becomes
                    // "scan.jpg.png".
                    Blob output = new MemoryBlob(outputStream.toByteArray(),
                            input.getName() + ".png");
                    
                    blob = output;
                }
            }
        }
        
        return blob;
    }
    
    default Blob convertXmlToXmlDataContainer(Blob inputXml,
                                              InputStream xsd,
                                              InputStream xslt,
                                              String mediaDestinationTypeDescription)
            throws JAXBException,
                   ParserConfigurationException,
                   IOException,
                   SAXException,
                   XMLStreamException,
                   TransformerException
    {
        // None of the inputs may be null. The media destination description is not checked and is
        // passed to the header as given.
        Objects.requireNonNull(inputXml, "Input XML must not be null.");
        Objects.requireNonNull(xsd, "XSD input stream must not be null.");
        Objects.requireNonNull(xslt, "XSLT input stream must not be null.");
        
        ObjectFactory objectFactory = new ObjectFactory();
        
        // generation of the XML Data container header
        XMLDataCType xmlDataCType = objectFactory.createXMLDataCType();
        xmlDataCType.setContentType(XMLDataContentTypeType.APPLICATION_XML_CHARSET_UTF_8);
        
        // Left empty on purpose. The parsed XSD root is appended to it as a child after
        // marshalling.
        UsedXSDEmbeddedCType usedXSDEmbeddedCType = objectFactory.createUsedXSDEmbeddedCType();
        
        UsedPresentationSchemaEmbeddedCType usedPresentationSchemaEmbeddedCType = objectFactory.createUsedPresentationSchemaEmbeddedCType();
        usedPresentationSchemaEmbeddedCType.setContentType(UsedPresentationSchemaContentTypeType.APPLICATION_XSLT_XML);
        usedPresentationSchemaEmbeddedCType.setMediaDestinationTypeDescription(mediaDestinationTypeDescription);
        
        UsedSchemasEmbeddedCType usedSchemasEmbeddedCType = objectFactory.createUsedSchemasEmbeddedCType();
        usedSchemasEmbeddedCType.setUsedXSDEmbedded(usedXSDEmbeddedCType);
        usedSchemasEmbeddedCType.setUsedPresentationSchemaEmbedded(usedPresentationSchemaEmbeddedCType);
        
        XMLDataContainerCType xmlDataContainerCType = objectFactory.createXMLDataContainerCType();
        xmlDataContainerCType.setXMLData(xmlDataCType);
        // the element contents are filled in later, after parsing the XML, XSD and XSLT
        xmlDataContainerCType.setUsedSchemasEmbedded(usedSchemasEmbeddedCType);
        // Wrapping the type in a JAXBElement supplies the root element name, which the bare type
        // does not carry.
        JAXBElement<XMLDataContainerCType> jaxbElement = objectFactory.createXMLDataContainer(xmlDataContainerCType);
        
        // A new JAXB context is built on every call.
        JAXBContext jaxbContext = JAXBContext.newInstance(XMLDataContainerCType.class);
        Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
        
        // This one builder creates the empty container document and also parses all three inputs.
        DocumentBuilder documentBuilder = DomUtils.getSecureDocumentBuilderFactory().newDocumentBuilder();
        Document xdcDoc = documentBuilder.newDocument();
        
        // Marshalling into a DOM rather than into bytes lets the input documents' root elements be
        // attached as child nodes.
        jaxbMarshaller.marshal(jaxbElement, xdcDoc);
        
        // Looked up by tag name, taking the first match, before any content is grafted. The match
        // is therefore the header's own element and not one that happens to appear in the input
        // XML.
        Node xmlData = xdcDoc.getElementsByTagName("XMLData").item(0);
        Node usedXSDEmbedded = xdcDoc.getElementsByTagName("UsedXSDEmbedded").item(0);
        Node usedPresentationSchemaEmbedded = xdcDoc.getElementsByTagName("UsedPresentationSchemaEmbedded").item(0);
        
        // filling in XMLData
        try (InputStream inputStream = inputXml.openStream()) {
            Document xmlDoc = documentBuilder.parse(new InputSource(inputStream));
            // A deep importNode copy is needed because a node owned by another Document cannot be
            // appended directly.
            Node xmlDataContent = xdcDoc.importNode(xmlDoc.getDocumentElement(), true);
            xmlData.appendChild(xmlDataContent);
        }
        
        // filling in UsedXSDEmbedded
        Document xsdDoc = documentBuilder.parse(new InputSource(xsd));
        Node usedXSDEmbeddedContent = xdcDoc.importNode(xsdDoc.getDocumentElement(), true);
        usedXSDEmbedded.appendChild(usedXSDEmbeddedContent);
        
        // filling in UsedPresentationSchemaEmbedded
        Document xsltDoc = documentBuilder.parse(new InputSource(xslt));
        
        // set an empty default namespace on the XSLT root if it has none
        if (!xsltDoc.getDocumentElement().hasAttribute("xmlns")) {
            xsltDoc.getDocumentElement().setAttribute("xmlns", "");
        }
        
        // The XSLT root is imported only after the namespace adjustment above, so the copy carries
        // that attribute.
        Node usedPresentationSchemaEmbeddedContent = xdcDoc.importNode(xsltDoc.getDocumentElement(), true);
        usedPresentationSchemaEmbedded.appendChild(usedPresentationSchemaEmbeddedContent);

        // saving DOM document to XMLDataContainer file
        Transformer transformer = DomUtils.getSecureTransformerFactory().newTransformer();

        // The document element is serialized rather than the Document node. The transformer is
        // given no output properties.
        DOMSource domSource = new DOMSource(xdcDoc.getDocumentElement());
        
        Blob outputXdc;
        
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            StreamResult result = new StreamResult(outputStream);
            transformer.transform(domSource, result);

            // The name loses a trailing ".xml" in any letter case and then gains ".xml.xdcf". For
            // example, "form.XML" becomes "form.xml.xdcf" and "data.txt" becomes
            // "data.txt.xml.xdcf".
            outputXdc = new MemoryBlob(outputStream.toByteArray(),
                    inputXml.getName().replaceFirst("(?i)\\.xml$", "") + ".xml.xdcf");
        }
        
        // check if resulting XDC conforms to XMLDataContainer.xsd
        try (InputStream xdc = outputXdc.openStream();
             InputStream xdcValidationSchema = FormatFactory.class
                     .getResourceAsStream(
                             "/eforms/data.gov.sk/def/container/xmldatacontainer+xml/1.1/XMLDataContainer.xsd")) {
            // Any exception from validation propagates, so a container is returned only after this
            // check finishes.
            XmlUtils.validateXml(xdc, xdcValidationSchema);
        }
        
        return outputXdc;
    }
    
    /**
     * Builds a container whose schemas are referenced rather than embedded. XMLData carries the
     * eForm identifier and version, and each schema reference carries a URI, a canonicalization
     * method and a SHA-256 digest.
     */
    default Blob convertXmlToXmlDataContainer(Blob inputXml, String eFormIdentifier, String eFormVersion,
                                              InputStream xsd,
                                              InputStream xslt,
                                              String mediaDestinationTypeDescription)
            throws JAXBException,
                   ParserConfigurationException,
                   IOException,
                   SAXException,
                   TransformerException,
                   NoSuchAlgorithmException
    {
        Objects.requireNonNull(inputXml, "Input XML must not be null.");
        Objects.requireNonNull(eFormIdentifier, "eForm identifier must not be null.");
        Objects.requireNonNull(eFormVersion, "eForm version must not be null.");
        Objects.requireNonNull(xsd, "XSD input stream must not be null.");
        Objects.requireNonNull(xslt, "XSLT input stream must not be null.");
        
        DocumentBuilder documentBuilder = DomUtils.getSecureDocumentBuilderFactory().newDocumentBuilder();

        ObjectFactory objectFactory = new ObjectFactory();

        // generation of the XML Data container header
        XMLDataCType xmlDataCType = objectFactory.createXMLDataCType();
        xmlDataCType.setContentType(XMLDataContentTypeType.APPLICATION_XML_CHARSET_UTF_8);
        xmlDataCType.setIdentifier(eFormIdentifier);
        xmlDataCType.setVersion(eFormVersion);

        // filling in UsedXSDReferenceSC
        UsedXSDReferenceSCType usedXSDReferenceSCType = objectFactory.createUsedXSDReferenceSCType();
        // Inclusive canonicalization is both recorded as the TransformAlgorithm and used below to
        // produce the bytes that are hashed, so the two must stay the same.
        usedXSDReferenceSCType.setTransformAlgorithm(CanonicalizationMethod.INCLUSIVE);
        usedXSDReferenceSCType.setDigestMethod(OID_NAMESPACE_PREFIX + DigestAlgorithm.SHA256.getOid());

        // The XSD is buffered once because it is needed twice: for the canonical digest and for
        // the DOM parse that reads targetNamespace.
        byte[] xsdBytes = IOUtils.toByteArray(xsd);

        // Hashing the canonical form rather than the raw bytes means serialization differences
        // that canonicalization removes do not change the digest.
        byte[] canonicalizedXsd = XMLCanonicalizer.createInstance(CanonicalizationMethod.INCLUSIVE)
                .canonicalize(xsdBytes);
        byte[] canonicalizedXsdDigest = MessageDigest.getInstance(DigestAlgorithm.SHA256.getOid())
                .digest(canonicalizedXsd);

        usedXSDReferenceSCType.setDigestValue(canonicalizedXsdDigest);

        Document xsdDoc;

        try (InputStream inputStream = new ByteArrayInputStream(xsdBytes)) {
            xsdDoc = documentBuilder.parse(new InputSource(inputStream));
        }

        // The XSD root's targetNamespace is the base for both reference URIs. For example,
        // "urn:example:form" yields "urn:example:form/form.xsd" here and
        // "urn:example:form/form.xslt" below.
        String xsdTargetNamespace = xsdDoc.getDocumentElement()
                .getAttributes()
                .getNamedItem("targetNamespace")
                .getTextContent();
        usedXSDReferenceSCType.setValue(xsdTargetNamespace + "/form.xsd");

        // filling in UsedPresentationSchemaReferenceSC
        UsedPresentationSchemaReferenceSCType usedPresentationSchemaReferenceSCType =
                objectFactory.createUsedPresentationSchemaReferenceSCType();
        usedPresentationSchemaReferenceSCType.setContentType(UsedPresentationSchemaContentTypeType.APPLICATION_XSLT_XML);
        usedPresentationSchemaReferenceSCType.setMediaDestinationTypeDescription(mediaDestinationTypeDescription);
        usedPresentationSchemaReferenceSCType.setTransformAlgorithm(CanonicalizationMethod.INCLUSIVE);
        usedPresentationSchemaReferenceSCType.setDigestMethod(OID_NAMESPACE_PREFIX + DigestAlgorithm.SHA256.getOid());

        // The XSLT is only digested. It is never parsed or placed in the container.
        byte[] xsltBytes = IOUtils.toByteArray(xslt);

        byte[] canonicalizedXslt = XMLCanonicalizer.createInstance(CanonicalizationMethod.INCLUSIVE)
                .canonicalize(xsltBytes);
        byte[] canonicalizedXsltDigest = MessageDigest.getInstance(DigestAlgorithm.SHA256.getOid())
                .digest(canonicalizedXslt);

        usedPresentationSchemaReferenceSCType.setDigestValue(canonicalizedXsltDigest);

        // The XSLT URI is built from the XSD's namespace, not from anything in the XSLT itself.
        usedPresentationSchemaReferenceSCType.setValue(xsdTargetNamespace + "/form.xslt");

        UsedSchemasReferencedCType usedSchemasReferencedCType = objectFactory.createUsedSchemasReferencedCType();
        usedSchemasReferencedCType.setUsedXSDReference(usedXSDReferenceSCType);
        usedSchemasReferencedCType.setUsedPresentationSchemaReference(usedPresentationSchemaReferenceSCType);

        XMLDataContainerCType xmlDataContainerCType = objectFactory.createXMLDataContainerCType();
        xmlDataContainerCType.setXMLData(xmlDataCType);
        xmlDataContainerCType.setUsedSchemasReferenced(usedSchemasReferencedCType);
        JAXBElement<XMLDataContainerCType> jaxbElement = objectFactory.createXMLDataContainer(xmlDataContainerCType);

        JAXBContext jaxbContext = JAXBContext.newInstance(XMLDataContainerCType.class);
        Marshaller jaxbMarshaller = jaxbContext.createMarshaller();

        Document xdcDoc = documentBuilder.newDocument();

        jaxbMarshaller.marshal(jaxbElement, xdcDoc);

        // Only XMLData needs filling here, because the schema elements were fully set through
        // JAXB.
        Node xmlData = xdcDoc.getElementsByTagName("XMLData").item(0);

        // filling in XMLData
        Document xmlDoc;

        // The input stream is closed before the parsed root is imported.
        try (InputStream inputStream = inputXml.openStream()) {
            xmlDoc = documentBuilder.parse(new InputSource(inputStream));
        }

        Node xmlDataContent = xdcDoc.importNode(xmlDoc.getDocumentElement(), true);
        xmlData.appendChild(xmlDataContent);

        // saving DOM document to XMLDataContainer file
        Transformer transformer = DomUtils.getSecureTransformerFactory().newTransformer();
        DOMSource domSource = new DOMSource(xdcDoc.getDocumentElement());

        Blob outputXdc;

        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            StreamResult result = new StreamResult(outputStream);
            transformer.transform(domSource, result);

            // Named by the same rule as the embedded variant.
            outputXdc = new MemoryBlob(outputStream.toByteArray(),
                    inputXml.getName().replaceFirst("(?i)\\.xml$", "") + ".xml.xdcf");
        }

        // check if resulting XDC conforms to XMLDataContainer.xsd
        try (InputStream xdc = outputXdc.openStream();
             InputStream xdcValidationSchema = FormatFactory.class
                     .getResourceAsStream(
                             "/eforms/data.gov.sk/def/container/xmldatacontainer+xml/1.1/XMLDataContainer.xsd")) {
            // The output must pass the same container schema check as the embedded variant before
            // it is returned.
            XmlUtils.validateXml(xdc, xdcValidationSchema);
        }

        return outputXdc;
    }
    
    /**
     * Formats a millisecond timestamp in the Europe/Bratislava zone with its offset. Because the
     * milliseconds are cut off first, ISO_OFFSET_DATE_TIME prints no fraction of a second.
     */
    static String getISO8601DateCentralEurope(long timeMillis) {
        // round timestamp to seconds
        timeMillis -= timeMillis % 1000;
        
        ZonedDateTime ceZonedDateTime = ZonedDateTime.ofInstant(
                Instant.ofEpochMilli(timeMillis), ZoneId.of("Europe/Bratislava"));
        
        // The printed offset follows that zone's rules for the given instant, so it changes
        // between standard time and summer time.
        String formatted = ceZonedDateTime.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
        
        return formatted;
    }
}
