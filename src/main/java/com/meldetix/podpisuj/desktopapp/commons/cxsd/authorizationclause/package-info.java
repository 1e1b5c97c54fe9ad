/**
 * Puts every binding class in this package into the form's namespace, with child elements
 * namespace-qualified.
 */
@XmlSchema(namespace = "http://schemas.gov.sk/form/50349287.Dolozka_o_autorizacii.sk/1.4", elementFormDefault = XmlNsForm.QUALIFIED)
package com.meldetix.podpisuj.desktopapp.commons.cxsd.authorizationclause;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
