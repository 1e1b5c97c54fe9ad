package com.meldetix.podpisuj.desktopapp.commons.cxsd.conversionrecordofelectronicdocumenttopaper;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for PersonDataCType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>{@code
 * <complexType name="PersonDataCType">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="PhysicalPerson" type="{https://data.gov.sk/id/egov/eform/50349287.ConversionRecordOfElectronicDocumentToPaper.sk/1.0}PhysicalPersonCType"/>
 *         <element name="LegalSubject" type="{https://data.gov.sk/id/egov/eform/50349287.ConversionRecordOfElectronicDocumentToPaper.sk/1.0}LegalSubjectCType"/>
 *         <element name="ID" type="{https://data.gov.sk/id/egov/eform/50349287.ConversionRecordOfElectronicDocumentToPaper.sk/1.0}IDCType" minOccurs="0"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PersonDataCType", propOrder = {
    "physicalPerson",
    "legalSubject",
    "id"
})
public class PersonDataCType {

    // PhysicalPerson and LegalSubject are both required, so a record carries the two together. ID
    // may be null and is then left out of the XML (minOccurs="0").
    @XmlElement(name = "PhysicalPerson", required = true)
    protected PhysicalPersonCType physicalPerson;
    @XmlElement(name = "LegalSubject", required = true)
    protected LegalSubjectCType legalSubject;
    // The field is "id" while the element is "ID". The name attribute maps them, and propOrder
    // must keep "id", the field name.
    @XmlElement(name = "ID")
    protected IDCType id;

    /**
     * Gets the value of the physicalPerson property.
     * 
     * @return
     *     possible object is
     *     {@link PhysicalPersonCType }
     *     
     */
    public PhysicalPersonCType getPhysicalPerson() {
        return physicalPerson;
    }

    /**
     * Sets the value of the physicalPerson property.
     * 
     * @param value
     *     allowed object is
     *     {@link PhysicalPersonCType }
     *     
     */
    public void setPhysicalPerson(PhysicalPersonCType value) {
        this.physicalPerson = value;
    }

    /**
     * Gets the value of the legalSubject property.
     * 
     * @return
     *     possible object is
     *     {@link LegalSubjectCType }
     *     
     */
    public LegalSubjectCType getLegalSubject() {
        return legalSubject;
    }

    /**
     * Sets the value of the legalSubject property.
     * 
     * @param value
     *     allowed object is
     *     {@link LegalSubjectCType }
     *     
     */
    public void setLegalSubject(LegalSubjectCType value) {
        this.legalSubject = value;
    }

    /**
     * Gets the value of the id property.
     * 
     * @return
     *     possible object is
     *     {@link IDCType }
     *     
     */
    public IDCType getID() {
        // The getID/setID names do not matter to JAXB, because field access binds the field, not
        // these methods. Null means no ID element is written.
        return id;
    }

    /**
     * Sets the value of the id property.
     * 
     * @param value
     *     allowed object is
     *     {@link IDCType }
     *     
     */
    public void setID(IDCType value) {
        this.id = value;
    }

}
