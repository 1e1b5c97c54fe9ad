/*
 * Provides XML helpers. validateXml checks XML against a schema. transformXmlUsingXslFo renders
 * XML to PDF through XSL-FO with Apache FOP, and transformXmlUsingXslt runs a plain XSLT
 * transform, both using Xalan. getXmlElementValue evaluates an XPath to a string, and the JAXB
 * methods marshal and unmarshal objects. Each schema, stylesheet and input document read by the
 * validation and transform methods passes through createSaxSource, which builds a namespace-aware
 * SAX reader with external entities and external DTD loading turned off. The Blob overload of
 * validateXml first finds the embedded schema with GetXmlInfoOperation, then delegates to the
 * stream overload.
 */
package com.meldetix.podpisuj.desktopapp.commons;

import com.meldetix.podpisuj.desktopapp.io.Blob;
import com.meldetix.podpisuj.desktopapp.operation.blob.GetXmlInfoOperation;
import com.meldetix.podpisuj.desktopapp.operation.blob.XmlInfo;

import eu.europa.esig.dss.xml.utils.DomUtils;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.Unmarshaller;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.apps.FopFactoryBuilder;
import org.apache.fop.apps.MimeConstants;
import org.apache.fop.configuration.ConfigurationException;
import org.apache.fop.configuration.DefaultConfigurationBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlUtils {

    /**
     * The anonymous subclass's enclosing class resolves to XmlUtils, which names the logger.
     */
    private static final Logger logger = LoggerFactory.getLogger(new Object() {
    }.getClass().getEnclosingClass());

    public static void validateXml(Blob blob) throws Exception {
        // The operation is started and then its result is read, in that order; a null result means
        // no schema was found and is raised as a plain Exception.
        GetXmlInfoOperation getXmlInfoOperation = new GetXmlInfoOperation(blob, GetXmlInfoOperation.Store.EMBEDDED);
        getXmlInfoOperation.start();
        XmlInfo xmlInfo = getXmlInfoOperation.get();
        if (xmlInfo == null)
            throw new Exception("XSD schema not found for blob " + blob.getName());

        // Both streams are closed by try-with-resources, the schema stream first because it is
        // nested inside.
        try (InputStream xml = blob.openStream()) {
            try (InputStream xsd = xmlInfo.getXmlSchemaDefinition().openStream()) {
                validateXml(xml, xsd);
            }
        }
    }

    /**
     * Compiles the schema before reading the document and returns normally only when the document
     * is valid. A schema that fails to compile is logged as a warning and rethrown. An invalid
     * document is logged at info and its SAXException rethrown, and read errors are logged and
     * rethrown.
     */
    public static void validateXml(InputStream xml, InputStream xsd) throws SAXException, IOException {
        Objects.requireNonNull(xml, "XML input stream must not be null.");
        Objects.requireNonNull(xsd, "XSD input stream must not be null.");

        SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
        Source schemaFile = createSaxSource(new InputSource(xsd));
        Schema schema;
        try {
            schema = schemaFactory.newSchema(schemaFile);
        } catch (SAXException ex) {
            logger.warn("Could not load validation schema", ex);
            throw ex;
        }
        Validator validator = schema.newValidator();
        try {
            validator.validate(createSaxSource(new InputSource(xml)));
        } catch (SAXException ex) {
            logger.info("Document is not valid", ex);
            throw ex;
        } catch (IOException ex) {
            logger.error("Could not create stream source for the document", ex);
            throw ex;
        }
    }

    /**
     * Synchronized, so at most one PDF is rendered at a time across all threads. Each call builds
     * a new FopFactory from the OSUtils.FOP_CONFIG text, with the current working directory as the
     * base URI against which relative resources resolve.
     */
    public static synchronized byte[] transformXmlUsingXslFo(String xml, InputStream xslfo) throws IOException, SAXException, TransformerException, ConfigurationException {
        FopFactoryBuilder builder;
        builder = new FopFactoryBuilder(new File(".").toURI());
        try (InputStream cfgStream = new ByteArrayInputStream(OSUtils.FOP_CONFIG.getBytes(StandardCharsets.UTF_8))) {
            builder.setConfiguration(new DefaultConfigurationBuilder().build(cfgStream));
        }
        FopFactory fopFactory = builder.build();

        // Names the Xalan factory class instead of using the default lookup; the null class loader
        // makes the factory load through the context class loader.
        TransformerFactory transformerFactory = TransformerFactory.newInstance(
                "org.apache.xalan.processor.TransformerFactoryImpl", null);
        Templates template = transformerFactory.newTemplates(createSaxSource(new InputSource(xslfo)));
        Transformer transformer = template.newTransformer();

        FOUserAgent foUserAgent = fopFactory.newFOUserAgent();
        byte[] bs;
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            // The transformer sends SAX events straight into FOP's handler, which writes PDF bytes
            // into the buffer; the bytes are copied only after transform has returned.
            Fop fop = fopFactory.newFop(MimeConstants.MIME_PDF, foUserAgent, outputStream);
            Result res = new SAXResult(fop.getDefaultHandler());
            try (StringReader xmlStringReader = new StringReader(xml)) {
                transformer.transform(createSaxSource(new InputSource(xmlStringReader)), res);
                bs = outputStream.toByteArray();
            }
        }
        return bs;
    }

    /**
     * Returns the raw transform output as bytes, encoded as the stylesheet's output settings
     * decide. Parser setup failures surface as TransformerException through
     * createTransformerSource.
     */
    public static byte[] transformXmlUsingXslt(String xml, InputStream xslt) throws IOException, TransformerException {
        TransformerFactory transformerFactory = TransformerFactory.newInstance(
                "org.apache.xalan.processor.TransformerFactoryImpl", null);
        Templates template = transformerFactory.newTemplates(createTransformerSource(new InputSource(xslt)));
        Transformer transformer = template.newTransformer();
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            try (StringReader xmlStringReader = new StringReader(xml)) {
                transformer.transform(createTransformerSource(new InputSource(xmlStringReader)), new StreamResult(outputStream));
            }
            return outputStream.toByteArray();
        }
    }

    /**
     * Parses the UTF-8 bytes of the string with the DSS document builder factory, but with
     * namespace processing turned off, so XPath steps match qualified names literally without a
     * namespace context. A path that matches nothing yields an empty string, and all parse and
     * XPath failures become IllegalArgumentException.
     */
    public static String getXmlElementValue(String xml, String xPath) throws IllegalArgumentException {
        try (InputStream inputStream = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))) {
            DocumentBuilderFactory documentBuilderFactory = DomUtils.getSecureDocumentBuilderFactory();
            documentBuilderFactory.setFeature("http://xml.org/sax/features/namespaces", false);
            Document document = documentBuilderFactory.newDocumentBuilder().parse(inputStream);
            return (String) XPathFactory.newInstance().newXPath().evaluate(xPath, document, XPathConstants.STRING);
        } catch (XPathExpressionException | ParserConfigurationException | IOException | SAXException ex) {
            throw new IllegalArgumentException("Could not parse xml", ex);
        }
    }

    /**
     * Creates a new JAXB context on every call; formatted output adds line breaks and indentation
     * to the returned string.
     */
    public static String marshalObject(Object myObject, Class myObjectClass) throws JAXBException {
        StringWriter stringWriter = new StringWriter();
        JAXBContext jaxbContext = JAXBContext.newInstance(myObjectClass);
        Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
        jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
        jaxbMarshaller.marshal(myObject, stringWriter);
        return stringWriter.toString();
    }

    /**
     * Creates a new JAXB context for the given class and returns the untyped root object, which
     * callers must cast.
     */
    public static Object unmarshalObject(InputStream xml, Class myObjectClass) throws JAXBException {
        JAXBContext jaxbContext = JAXBContext.newInstance(myObjectClass);
        Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
        Object object = jaxbUnmarshaller.unmarshal(xml);
        return object;
    }

    /**
     * Uses a new factory per call. Disabling external entities and external DTD loading stops the
     * parser from fetching outside resources named in the input. A ParserConfigurationException is
     * wrapped so callers deal only with SAXException.
     */
    private static SAXSource createSaxSource(InputSource inputSource) throws SAXException {
        SAXParserFactory parserFactory = SAXParserFactory.newInstance();
        parserFactory.setNamespaceAware(true);
        try {
            parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            return new SAXSource(parserFactory.newSAXParser().getXMLReader(), inputSource);
        } catch (ParserConfigurationException ex) {
            throw new SAXException(ex);
        }
    }

    /**
     * Adapts createSaxSource to the transform API by rewrapping its SAXException as
     * TransformerException.
     */
    private static SAXSource createTransformerSource(InputSource inputSource) throws TransformerException {
        try {
            return createSaxSource(inputSource);
        } catch (SAXException ex) {
            throw new TransformerException(ex);
        }
    }

}
