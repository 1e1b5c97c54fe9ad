package com.meldetix.podpisuj.desktopapp.commons.cxsd.conversioncertificateofelectronicdocumenttopaper;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Údaje o fyzickej alebo právnickej osobe.
 * 
 * <p>Java class for PersonDataCType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>{@code
 * <complexType name="PersonDataCType">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="PhysicalPerson" type="{http://schemas.gov.sk/form/50349287.ConversionCertificateOfElectronicDocumentToPaper/1.2}PhysicalPersonCType"/>
 *         <element name="LegalSubject" type="{http://schemas.gov.sk/form/50349287.ConversionCertificateOfElectronicDocumentToPaper/1.2}LegalSubjectCType"/>
 *         <element name="ID" type="{http://schemas.gov.sk/form/50349287.ConversionCertificateOfElectronicDocumentToPaper/1.2}IDCType" minOccurs="0"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }</pre>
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

    // The schema sequence requires both PhysicalPerson and LegalSubject; it is not a choice
    // between them.
    @XmlElement(name = "PhysicalPerson", required = true)
    protected PhysicalPersonCType physicalPerson;
    @XmlElement(name = "LegalSubject", required = true)
    protected LegalSubjectCType legalSubject;
    // The field is named id while the accessors are getID and setID. With field access, JAXB binds
    // through the field, so the element name comes from this annotation, not from the accessor
    // names.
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
     * Gets the value of the iD property.
     * 
     * @return
     *     possible object is
     *     {@link IDCType }
     *     
     */
    public IDCType getID() {
        return id;
    }

    /**
     * Sets the value of the iD property.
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
