package com.meldetix.podpisuj.desktopapp.ades.sw602.cxsd;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for Revocations complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Revocations", propOrder = {
    "revocationInfo"
})
public class Revocations {

    // The element name is capitalised here, unlike the default lower-case names the other list
    // types take from their field. Input using revocationInfo would not bind.
    @XmlElement(name = "RevocationInfo")
    protected List<RevocationInfo> revocationInfo;

    /**
     * Gets the value of the revocationInfo property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the revocationInfo property.
     * 
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getRevocationInfo().add(newItem);
     * </pre>
     * 
     * 
     * <p>Objects of the following type(s) are allowed in the list
     * {@link RevocationInfo }
     * 
     * 
     */
    public List<RevocationInfo> getRevocationInfo() {
        // Callers never get null; an absent list reads back as an empty one.
        if (revocationInfo == null) {
            revocationInfo = new ArrayList<RevocationInfo>();
        }
        return this.revocationInfo;
    }

}
