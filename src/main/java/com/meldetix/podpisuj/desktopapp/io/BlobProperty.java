/*
 * Holds the names of document properties as string constants, each formed by putting a shared
 * prefix before a descriptive suffix, grouped into PDF details, XML root element, XmlDc and XmlEf
 * entries and external identifiers.
 */
package com.meldetix.podpisuj.desktopapp.io;

public class BlobProperty {

    /**
     * Package-private and shared by every key, so changing it renames all keys at once, and values
     * stored under the old names would no longer be found through these constants.
     */
    static final String propertyNamePrefix = "py";
    /**
     * Prefix and suffix are both constant, so this evaluates to "pyNumberOfPages"; as constant
     * expressions the values are copied into the classes that use them, which must then be rebuilt
     * after any change here.
     */
    public static final String NUMBER_OF_PAGES = propertyNamePrefix + "NumberOfPages";
    public static final String PDF_VERSION = propertyNamePrefix + "PdfVersion";
    public static final String PDF_IS_ENCRYPTED = propertyNamePrefix + "PdfIsEncrypted";
    public static final String PDF_PRODUCER = propertyNamePrefix + "PdfProducer";
    public static final String PDF_CREATOR_TOOL = propertyNamePrefix + "PdfCreatorTool";
    public static final String PDF_ARCHIVE_FLAVOUR = propertyNamePrefix + "PdfaFlavour";
    /**
     * Keys for the name and namespace URI of an XML root element.
     */
    public static final String XML_ROOT_ELEMENT_NAME = propertyNamePrefix + "XmlRootElementName";
    public static final String XML_ROOT_ELEMENT_NAMESPACE_URI = propertyNamePrefix + "XmlRootElementNamespaceUri";
    /**
     * XmlDc keys come in parallel sets for referenced and embedded schemas; each name must stay
     * distinct, as two equal strings would identify the same property.
     */
    public static final String XML_DC_XML_DATA_CONTENT_TYPE = propertyNamePrefix + "XmlDcXMLDataContentType";
    public static final String XML_DC_XML_DATA_IDENTIFIER = propertyNamePrefix + "XmlDcXMLDataIdentifier";
    public static final String XML_DC_XML_DATA_VERSION = propertyNamePrefix + "XmlDcXMLDataVersion";
    public static final String XML_DC_USED_SCHEMAS = propertyNamePrefix + "XmlDcUsedSchemas";
    public static final String XML_DC_USED_XSD_REFERENCE_DIGEST_METHOD = propertyNamePrefix + "XmlDcUsedXSDReferenceDigestMethod";
    public static final String XML_DC_USED_XSD_REFERENCE_DIGEST_VALUE = propertyNamePrefix + "XmlDcUsedXSDReferenceDigestValue";
    public static final String XML_DC_USED_XSD_REFERENCE_TRANSFORM_ALGORITHM = propertyNamePrefix + "XmlDcUsedXSDReferenceTransformAlgorithm";
    public static final String XML_DC_USED_PRESENTATION_SCHEMA_REFERENCE_DIGEST_METHOD = propertyNamePrefix + "XmlDcUsedPresentationSchemaReferenceDigestMethod";
    public static final String XML_DC_USED_PRESENTATION_SCHEMA_REFERENCE_DIGEST_VALUE = propertyNamePrefix + "XmlDcUsedPresentationSchemaReferenceDigestValue";
    public static final String XML_DC_USED_PRESENTATION_SCHEMA_REFERENCE_TRANSFORM_ALGORITHM = propertyNamePrefix + "XmlDcUsedPresentationSchemaReferenceTransformAlgorithm";
    public static final String XML_DC_USED_PRESENTATION_SCHEMA_REFERENCE_CONTENT_TYPE = propertyNamePrefix + "XmlDcUsedPresentationSchemaReferenceContentType";
    public static final String XML_DC_USED_PRESENTATION_SCHEMA_REFERENCE_MEDIA_DESTINATION_TYPE_DESCRIPTION = propertyNamePrefix + "XmlDcUsedPresentationSchemaReferenceMediaDestinationTypeDescription";
    public static final String XML_DC_USED_XSD_EMBEDDED_DIGEST_VALUE = propertyNamePrefix + "XmlDcUsedXSDEmbeddedDigestValue";
    public static final String XML_DC_USED_PRESENTATION_SCHEMA_EMBEDDED_DIGEST_VALUE = propertyNamePrefix + "XmlDcUsedPresentationSchemaEmbeddedDigestValue";
    public static final String XML_DC_USED_PRESENTATION_SCHEMA_EMBEDDED_CONTENT_TYPE = propertyNamePrefix + "XmlDcUsedPresentationSchemaEmbeddedContentType";
    public static final String XML_DC_USED_PRESENTATION_SCHEMA_EMBEDDED_MEDIA_DESTINATION_TYPE_DESCRIPTION = propertyNamePrefix + "XmlDcUsedPresentationSchemaEmbeddedMediaDestinationTypeDescription";
    /**
     * XmlEf manifest keys, kept apart from the XmlDc set by their own suffix part.
     */
    public static final String XML_EF_MANIFEST_MEDIA_DESTINATION = propertyNamePrefix + "XmlEfManifestMediaDestination";
    public static final String XML_EF_MANIFEST_MEDIA_DESTINATION_TYPE_DESCRIPTION = propertyNamePrefix + "XmlEfManifestMediaDestinationTypeDescription";
    /**
     * Keys whose suffixes carry no PDF or Xml part, unlike the groups above.
     */
    public static final String EXTERNAL_IDENTIFIER = propertyNamePrefix + "ExternalIdentifier";
    public static final String EXTERNAL_GROUP_NAME = propertyNamePrefix + "ExternalGroupName";
    public static final String EZZK_IDENTIFIER = propertyNamePrefix + "EzzkIdentifier";
}
