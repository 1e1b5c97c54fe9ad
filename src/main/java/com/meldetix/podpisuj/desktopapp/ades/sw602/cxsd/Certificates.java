package com.meldetix.podpisuj.desktopapp.ades.sw602.cxsd;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for Certificates complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Certificates", propOrder = {
    "certificateInfo"
})
public class Certificates {

    // Left null until first read. Each list item is one certificateInfo element.
    protected List<CertificateInfo> certificateInfo;

    /**
     * Gets the value of the certificateInfo property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the certificateInfo property.
     * 
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getCertificateInfo().add(newItem);
     * </pre>
     * 
     * 
     * <p>Objects of the following type(s) are allowed in the list
     * {@link CertificateInfo }
     * 
     * 
     */
    public List<CertificateInfo> getCertificateInfo() {
        // Callers never get null; an absent or empty list reads back as an empty list that can be
        // added to.
        if (certificateInfo == null) {
            certificateInfo = new ArrayList<CertificateInfo>();
        }
        return this.certificateInfo;
    }

}
