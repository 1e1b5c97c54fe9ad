/**
 * Maps the JAXB classes in this package to one XML namespace, and their nested elements must carry
 * that namespace too.
 */
@XmlSchema(namespace = "https://data.gov.sk/id/egov/eform/50349287.ConversionRecordOfPaperToElectronicDocument.sk/1.0", elementFormDefault = XmlNsForm.QUALIFIED)
package com.meldetix.podpisuj.desktopapp.commons.cxsd.conversionrecordofpapertoelectronicdocument;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
