/**
 * QUALIFIED puts every element of this package in the XMLDataContainer 1.1 namespace. The empty
 * prefix makes that namespace the default one, so the marshalled elements carry no prefix and can
 * be found by their local names.
 */
@XmlSchema(namespace = "http://data.gov.sk/def/container/xmldatacontainer+xml/1.1", elementFormDefault = XmlNsForm.QUALIFIED, xmlns = {
    @XmlNs(prefix = "", namespaceURI = "http://data.gov.sk/def/container/xmldatacontainer+xml/1.1")
})
package com.meldetix.podpisuj.desktopapp.io.format.xdc;

import jakarta.xml.bind.annotation.XmlNs;
import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
