package com.meldetix.podpisuj.desktopapp.commons.cxsd.conversionrecordofpapertoelectronicdocument;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for CodelistDataElementCType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>{@code
 * <complexType name="CodelistDataElementCType">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="Codelist" type="{https://data.gov.sk/id/egov/eform/50349287.ConversionRecordOfPaperToElectronicDocument.sk/1.0}CodelistCType"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CodelistDataElementCType", propOrder = {
    "codelist"
})
public class CodelistDataElementCType {

    // Exists only to nest one Codelist element, so the XML reads
    // IdentifierType/Codelist/CodelistCode and so on, with no data of its own here. A null leaves
    // an empty wrapper element that schema validation rejects.
    @XmlElement(name = "Codelist", required = true)
    protected CodelistCType codelist;

    /**
     * Gets the value of the codelist property.
     * 
     * @return
     *     possible object is
     *     {@link CodelistCType }
     *     
     */
    public CodelistCType getCodelist() {
        return codelist;
    }

    /**
     * Sets the value of the codelist property.
     * 
     * @param value
     *     allowed object is
     *     {@link CodelistCType }
     *     
     */
    public void setCodelist(CodelistCType value) {
        this.codelist = value;
    }

}
