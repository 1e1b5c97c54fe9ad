package com.meldetix.podpisuj.desktopapp.ades.sw602.cxsd;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for ASiCManifest complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ASiCManifest", propOrder = {
    "sigReference",
    "dataObjectReference"
})
public class ASiCManifest {

    // required only marks the element mandatory in the schema. JAXB does not check it unless a
    // schema is set for unmarshalling, so this can still be null.
    @XmlElement(required = true)
    protected SigReferenceType sigReference;
    // Stays null until first read. An absent element and an empty list both read back as an empty
    // list.
    protected List<DataObjectReferenceType> dataObjectReference;

    /**
     * Gets the value of the sigReference property.
     * 
     * @return
     *     possible object is
     *     {@link SigReferenceType }
     *     
     */
    public SigReferenceType getSigReference() {
        return sigReference;
    }

    /**
     * Sets the value of the sigReference property.
     * 
     * @param value
     *     allowed object is
     *     {@link SigReferenceType }
     *     
     */
    public void setSigReference(SigReferenceType value) {
        this.sigReference = value;
    }

    /**
     * Gets the value of the dataObjectReference property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the dataObjectReference property.
     * 
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getDataObjectReference().add(newItem);
     * </pre>
     * 
     * 
     * <p>Objects of the following type(s) are allowed in the list
     * {@link DataObjectReferenceType }
     * 
     * 
     */
    public List<DataObjectReferenceType> getDataObjectReference() {
        // Creating the list here means callers never see null, and items they add go straight into
        // this object.
        if (dataObjectReference == null) {
            dataObjectReference = new ArrayList<DataObjectReferenceType>();
        }
        return this.dataObjectReference;
    }

}
