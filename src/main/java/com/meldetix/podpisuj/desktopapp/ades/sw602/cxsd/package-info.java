/**
 * Places every type in this package in the namespace declared here. QUALIFIED makes their child
 * elements namespace-qualified as well, so the XML a reader gets must carry that namespace on
 * nested elements too.
 */
@XmlSchema(namespace = "http://www.software602.cz/sdar/ades", elementFormDefault = XmlNsForm.QUALIFIED)
package com.meldetix.podpisuj.desktopapp.ades.sw602.cxsd;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
