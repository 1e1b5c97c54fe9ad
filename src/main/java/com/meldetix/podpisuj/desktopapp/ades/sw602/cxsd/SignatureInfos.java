/*
 * Wraps the list of per-signature results, writing each entry as a repeated sigInfo element. The
 * getter creates the list on first use and returns it live, so callers add SignatureInfo entries
 * to it directly because there is no setter.
 */
package com.meldetix.podpisuj.desktopapp.ades.sw602.cxsd;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SignatureInfos", propOrder = {
        "sigInfo"
})
public class SignatureInfos {

    protected List<SignatureInfo> sigInfo;

    public List<SignatureInfo> getSigInfo() {
        if (sigInfo == null) {
            sigInfo = new ArrayList<>();
        }
        return this.sigInfo;
    }
}
