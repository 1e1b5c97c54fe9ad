package com.meldetix.podpisuj.desktopapp.io.format.xdc;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAnyElement;
import jakarta.xml.bind.annotation.XmlType;

import org.w3c.dom.Element;

/**
 * <p>Java class for UsedXSDEmbeddedCType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>{@code
 * <complexType name="UsedXSDEmbeddedCType">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <any processContents="skip" namespace="http://www.w3.org/2001/XMLSchema"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }</pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UsedXSDEmbeddedCType", propOrder = {
    "any"
})
public class UsedXSDEmbeddedCType {

    // The embedded XSD is kept as DOM. It is appended to the marshalled document by the caller
    // rather than set here.
    @XmlAnyElement
    protected Element any;

}
