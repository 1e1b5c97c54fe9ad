/*
 * JAXB registry for the XML data container package. It creates empty instances of the container's
 * bound types and wraps a container value in its root element. A JAXBContext built on this package
 * or class finds the element declaration here, which ties the XMLDataContainer root name and
 * namespace to XMLDataContainerCType. The create methods only call constructors and keep no state.
 */
package com.meldetix.podpisuj.desktopapp.io.format.xdc;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.annotation.XmlElementDecl;
import jakarta.xml.bind.annotation.XmlRegistry;

import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each 
 * Java content interface and Java element interface 
 * generated in the com.meldetix.podpisuj.desktopapp.io.format.xdc package. 
 * 
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Namespace and local name of the root element. Marshalling the JAXBElement returned by
     * createXMLDataContainer writes exactly this QName.
     */
    private final static QName _XMLDataContainer_QNAME = new QName("http://data.gov.sk/def/container/xmldatacontainer+xml/1.1", "XMLDataContainer");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.meldetix.podpisuj.desktopapp.io.format.xdc
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link XMLDataContainerCType }
     * 
     */
    public XMLDataContainerCType createXMLDataContainerCType() {
        // Each factory method returns a new object with every field unset, so the caller fills in
        // the required attributes.
        return new XMLDataContainerCType();
    }

    /**
     * Create an instance of {@link XMLDataCType }
     * 
     */
    public XMLDataCType createXMLDataCType() {
        return new XMLDataCType();
    }

    /**
     * Create an instance of {@link UsedSchemasEmbeddedCType }
     * 
     */
    public UsedSchemasEmbeddedCType createUsedSchemasEmbeddedCType() {
        return new UsedSchemasEmbeddedCType();
    }

    /**
     * Create an instance of {@link UsedSchemasReferencedCType }
     * 
     */
    public UsedSchemasReferencedCType createUsedSchemasReferencedCType() {
        return new UsedSchemasReferencedCType();
    }

    /**
     * Create an instance of {@link UsedXSDEmbeddedCType }
     * 
     */
    public UsedXSDEmbeddedCType createUsedXSDEmbeddedCType() {
        return new UsedXSDEmbeddedCType();
    }

    /**
     * Create an instance of {@link UsedPresentationSchemaEmbeddedCType }
     * 
     */
    public UsedPresentationSchemaEmbeddedCType createUsedPresentationSchemaEmbeddedCType() {
        return new UsedPresentationSchemaEmbeddedCType();
    }

    /**
     * Create an instance of {@link UsedXSDReferenceSCType }
     * 
     */
    public UsedXSDReferenceSCType createUsedXSDReferenceSCType() {
        return new UsedXSDReferenceSCType();
    }

    /**
     * Create an instance of {@link UsedPresentationSchemaReferenceSCType }
     * 
     */
    public UsedPresentationSchemaReferenceSCType createUsedPresentationSchemaReferenceSCType() {
        return new UsedPresentationSchemaReferenceSCType();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link XMLDataContainerCType }{@code >}
     * 
     * @param value
     *     Java instance representing xml element's value.
     * @return
     *     the new instance of {@link JAXBElement }{@code <}{@link XMLDataContainerCType }{@code >}
     */
    @XmlElementDecl(namespace = "http://data.gov.sk/def/container/xmldatacontainer+xml/1.1", name = "XMLDataContainer")
    public JAXBElement<XMLDataContainerCType> createXMLDataContainer(XMLDataContainerCType value) {
        // The root element is declared here rather than by @XmlRootElement, so unmarshalling
        // yields a JAXBElement.
        return new JAXBElement<XMLDataContainerCType>(_XMLDataContainer_QNAME, XMLDataContainerCType.class, null, value);
    }

}
