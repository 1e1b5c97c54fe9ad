package com.meldetix.podpisuj.desktopapp.commons.cxsd.conversionrecordofelectronicdocumenttopaper;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Code/item in the codelist or classification scheme
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CodelistItemCType", propOrder = {
    "itemCode",
    "itemName"
})
public class CodelistItemCType {

    // propOrder sets the output order, not the order of fields in the source, so it must follow
    // the schema sequence. Both elements are required there, but neither setter rejects null, and
    // a null field is left out of the output.
    @XmlElement(name = "ItemCode", required = true)
    protected String itemCode;
    @XmlElement(name = "ItemName", required = true)
    protected ItemNameSCType itemName;

    /**
     * Code/value of an object from the classification scheme or codelist
     *
     * @return possible object is {@link String }
     *
     */
    public String getItemCode() {
        return itemCode;
    }

    /**
     * Sets the value of the itemCode property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setItemCode(String value) {
        this.itemCode = value;
    }

    /**
     * Names of the object from the classification scheme or codelist
     *
     * @return possible object is {@link ItemNameSCType }
     *
     */
    public ItemNameSCType getItemName() {
        return itemName;
    }

    /**
     * Sets the value of the itemName property.
     *
     * @param value allowed object is {@link ItemNameSCType }
     *
     */
    public void setItemName(ItemNameSCType value) {
        this.itemName = value;
    }

}
