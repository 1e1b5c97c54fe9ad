/**
 * Puts this package's JAXB types and elements in the schema's namespace, and qualifies local
 * elements such as NewDocumentNumberOfSheets with that namespace when reading and writing XML.
 */
@XmlSchema(namespace = "http://schemas.gov.sk/form/50349287.ConversionCertificateOfElectronicDocumentToPaper/1.2", elementFormDefault = XmlNsForm.QUALIFIED)
package com.meldetix.podpisuj.desktopapp.commons.cxsd.conversioncertificateofelectronicdocumenttopaper;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
