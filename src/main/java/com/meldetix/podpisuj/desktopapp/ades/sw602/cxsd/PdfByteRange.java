package com.meldetix.podpisuj.desktopapp.ades.sw602.cxsd;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlList;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for PdfByteRange complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PdfByteRange", propOrder = {
    "value",
    "hasFurtherChanges"
})
public class PdfByteRange {

    // XmlList puts all numbers into one element as whitespace-separated text. For example, "0 100
    // 200 50" reads as four Long values.
    @XmlList
    @XmlElement(type = Long.class)
    protected List<Long> value;
    // A primitive boolean, so an absent element reads as false.
    protected boolean hasFurtherChanges;

    /**
     * Gets the value of the value property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the value property.
     * 
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getValue().add(newItem);
     * </pre>
     * 
     * 
     * <p>Objects of the following type(s) are allowed in the list
     * {@link Long }
     * 
     * 
     */
    public List<Long> getValue() {
        // Callers never get null. Items added go straight into the list this object holds.
        if (value == null) {
            value = new ArrayList<Long>();
        }
        return this.value;
    }

    /**
     * Gets the value of the hasFurtherChanges property.
     * 
     */
    public boolean isHasFurtherChanges() {
        return hasFurtherChanges;
    }

    /**
     * Sets the value of the hasFurtherChanges property.
     * 
     */
    public void setHasFurtherChanges(boolean value) {
        this.hasFurtherChanges = value;
    }

}
