/*
 * Wraps timestamp results in a list whose entries are written as repeated TimestampInfo elements.
 * The name override gives them a capitalised element name that differs from the field name. The
 * getter creates the list on first use and returns it live for callers to fill.
 */
package com.meldetix.podpisuj.desktopapp.ades.sw602.cxsd;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TimestampInfos", propOrder = {
        "timestampInfo"
})
public class TimestampInfos {

    @XmlElement(name = "TimestampInfo")
    protected List<TimestampInfo> timestampInfo;

    public List<TimestampInfo> getTimestampInfo() {
        if (timestampInfo == null) {
            timestampInfo = new ArrayList<>();
        }
        return this.timestampInfo;
    }
}
