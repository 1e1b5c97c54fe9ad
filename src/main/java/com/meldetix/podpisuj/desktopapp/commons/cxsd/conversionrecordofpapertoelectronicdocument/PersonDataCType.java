package com.meldetix.podpisuj.desktopapp.commons.cxsd.conversionrecordofpapertoelectronicdocument;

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
 *         <element ref="{https://data.gov.sk/id/egov/eform/50349287.ConversionRecordOfPaperToElectronicDocument.sk/1.0}PhysicalPerson"/>
 *         <element ref="{https://data.gov.sk/id/egov/eform/50349287.ConversionRecordOfPaperToElectronicDocument.sk/1.0}LegalSubject"/>
 *         <element ref="{https://data.gov.sk/id/egov/eform/50349287.ConversionRecordOfPaperToElectronicDocument.sk/1.0}ID" minOccurs="0"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }</pre>
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PersonDataCType", propOrder = {
    "physicalPerson",
    "legalSubject",
    "id"
})
public class PersonDataCType {

    // The elements are written in propOrder order: PhysicalPerson, then LegalSubject, then ID. The
    // first two are both required, so a record needs both a physical person and a legal subject,
    // not one or the other. A null one is simply omitted on output, and only schema validation
    // would catch it.
    @XmlElement(name = "PhysicalPerson", required = true)
    protected PhysicalPersonCType physicalPerson;
    @XmlElement(name = "LegalSubject", required = true)
    protected LegalSubjectCType legalSubject;
    // Optional. Leaving it null writes no ID element.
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
        // Named getID rather than getId. Because access is by field, JAXB does not depend on this
        // name, but bean-style tools looking for getId will not find it.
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
