/*
 * Binds one code list entry as ItemCode followed by ItemName, where the name uses ItemNameSCType.
 * JAXB maps the fields directly, and the setters store values as given, with no checks.
 */
package com.meldetix.podpisuj.desktopapp.commons.cxsd.conversioncertificateofelectronicdocumenttopaper;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CodelistItemCType", propOrder = {
    "itemCode",
    "itemName"
})
public class CodelistItemCType {

    @XmlElement(name = "ItemCode", required = true)
    protected String itemCode;
    // The item name is a structured type, not a plain string like the code.
    @XmlElement(name = "ItemName", required = true)
    protected ItemNameSCType itemName;

    public String getItemCode() {
        return itemCode;
    }

    public void setItemCode(String value) {
        this.itemCode = value;
    }

    public ItemNameSCType getItemName() {
        return itemName;
    }

    public void setItemName(ItemNameSCType value) {
        this.itemName = value;
    }

}
