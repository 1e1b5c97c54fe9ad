/*
 * Carries the settings a validation run used, as a JAXB-bound object: an optional transaction
 * number, the validation date, three switches and two numeric periods. Each accessor reads or
 * writes one field with no checks, and the propOrder list fixes the element order.
 */
package com.meldetix.podpisuj.desktopapp.ades.sw602.cxsd;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ValidationProperties", propOrder = {
        "transactionId",
        "validationDate",
        "isCustomValidationDate",
        "ignoreNoTs",
        "useClaimedTimeIfNoTs",
        "qualifiedGracePeriod",
        "qualifiedTimestampGp"
})
public class ValidationProperties {

    // Integer rather than int, so it may be null, and a null value is omitted from the XML.
    protected Integer transactionId;
    @XmlElement(required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar validationDate;
    // The three switches are primitive booleans. Each defaults to false and is always written, and
    // on reading an absent element cannot be told apart from an explicit false.
    protected boolean isCustomValidationDate;
    protected boolean ignoreNoTs;
    protected boolean useClaimedTimeIfNoTs;
    // Both are primitive longs, so they default to 0 and are always written, even when never set.
    // This class does not fix the unit of either period.
    protected long qualifiedGracePeriod;
    protected long qualifiedTimestampGp;

    public Integer getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(Integer value) {
        this.transactionId = value;
    }

    public XMLGregorianCalendar getValidationDate() {
        return validationDate;
    }

    public void setValidationDate(XMLGregorianCalendar value) {
        this.validationDate = value;
    }

    public boolean isIsCustomValidationDate() {
        return isCustomValidationDate;
    }

    public void setIsCustomValidationDate(boolean value) {
        this.isCustomValidationDate = value;
    }

    public boolean isIgnoreNoTs() {
        return ignoreNoTs;
    }

    public void setIgnoreNoTs(boolean value) {
        this.ignoreNoTs = value;
    }

    public boolean isUseClaimedTimeIfNoTs() {
        return useClaimedTimeIfNoTs;
    }

    public void setUseClaimedTimeIfNoTs(boolean value) {
        this.useClaimedTimeIfNoTs = value;
    }

    public long getQualifiedGracePeriod() {
        return qualifiedGracePeriod;
    }

    public void setQualifiedGracePeriod(long value) {
        this.qualifiedGracePeriod = value;
    }

    public long getQualifiedTimestampGp() {
        return qualifiedTimestampGp;
    }

    public void setQualifiedTimestampGp(long value) {
        this.qualifiedTimestampGp = value;
    }
}
