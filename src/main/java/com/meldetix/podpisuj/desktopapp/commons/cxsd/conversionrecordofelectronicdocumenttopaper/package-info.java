/**
 * Binds this package's JAXB classes to one XML namespace, and qualified form puts nested local
 * elements in it too.
 */
@XmlSchema(namespace = "https://data.gov.sk/id/egov/eform/50349287.ConversionRecordOfElectronicDocumentToPaper.sk/1.0", elementFormDefault = XmlNsForm.QUALIFIED)
package com.meldetix.podpisuj.desktopapp.commons.cxsd.conversionrecordofelectronicdocumenttopaper;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
