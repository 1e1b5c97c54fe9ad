package com.meldetix.podpisuj.desktopapp.commons.cxsd.conversionrecordofelectronicdocumenttopaper;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for PersonPerformingConversionCType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>{@code
 * <complexType name="PersonPerformingConversionCType">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="PersonData" type="{https://data.gov.sk/id/egov/eform/50349287.ConversionRecordOfElectronicDocumentToPaper.sk/1.0}PersonDataCType"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PersonPerformingConversionCType", propOrder = {
    "personData"
})
public class PersonPerformingConversionCType {

    // Single required wrapper around PersonData that adds no fields of its own, so the XML nests
    // PersonPerformingConversion/PersonData. A null here leaves the record without anyone named,
    // which only schema validation catches.
    @XmlElement(name = "PersonData", required = true)
    protected PersonDataCType personData;

    /**
     * Gets the value of the personData property.
     * 
     * @return
     *     possible object is
     *     {@link PersonDataCType }
     *     
     */
    public PersonDataCType getPersonData() {
        return personData;
    }

    /**
     * Sets the value of the personData property.
     * 
     * @param value
     *     allowed object is
     *     {@link PersonDataCType }
     *     
     */
    public void setPersonData(PersonDataCType value) {
        // Stores the reference; the PersonDataCType is shared, not copied.
        this.personData = value;
    }

}
