package com.meldetix.podpisuj.desktopapp.commons.cxsd.smartcardlist;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for anonymous complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>{@code
 * <complexType>
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="SmartCard" type="{smartcard-configuration}SmartCard" maxOccurs="unbounded"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }</pre>
 */

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "smartCard"
})
@XmlRootElement(name = "SmartCards")
public class SmartCards {

    // Required and unbounded, so a valid file lists at least one SmartCard. An empty list is still
    // written, as a bare SmartCards element, without error.
    @XmlElement(name = "SmartCard", required = true)
    protected List<SmartCard> smartCard;

    /**
     * Gets the value of the smartCard property.
     *
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the smartCard property.
     *
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getSmartCard().add(newItem);
     * </pre>
     *
     *
     * <p>Objects of the following type(s) are allowed in the list
     * {@link SmartCard }
     */
    public List<SmartCard> getSmartCard() {
        // Created lazily, so a new instance or a file with no SmartCard elements gives an empty
        // list rather than null.
        if (smartCard == null) {
            smartCard = new ArrayList<>();
        }
        return this.smartCard;
    }

}
