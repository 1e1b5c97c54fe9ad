package com.meldetix.podpisuj.desktopapp.commons.cxsd.conversioncertificateofelectronicdocumenttopaper;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Údaje o osobe, ktorá vykonala konverziu.
 * 
 * <p>Java class for PersonPerformingConversionCType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>{@code
 * <complexType name="PersonPerformingConversionCType">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="PersonData" type="{http://schemas.gov.sk/form/50349287.ConversionCertificateOfElectronicDocumentToPaper/1.2}PersonDataCType"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }</pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PersonPerformingConversionCType", propOrder = {
    "personData"
})
public class PersonPerformingConversionCType {

    // This is the only child and it is required. A null value is omitted when marshalling unless
    // validation is set, which leaves an empty PersonPerformingConversion element.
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
        this.personData = value;
    }

}
