/*
 * Describes one signed reference as a JAXB-bound object: an optional id, the required uri, a
 * digest algorithm name and a digest value as plain strings, and an optional Transforms group.
 * Each accessor reads or writes one field with no checks, and propOrder fixes the element order.
 */
package com.meldetix.podpisuj.desktopapp.ades.sw602.cxsd;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "XmlSignedReference", propOrder = {
        "id",
        "uri",
        "digAlg",
        "digest",
        "transforms"
})
public class XmlSignedReference {

    protected String id;
    @XmlElement(required = true)
    protected String uri;
    protected String digAlg;
    protected String digest;
    // Not created lazily: getTransforms returns null until setTransforms is called, and a null
    // value leaves the element out.
    protected Transforms transforms;

    public String getId() {
        return id;
    }

    public void setId(String value) {
        this.id = value;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String value) {
        this.uri = value;
    }

    public String getDigAlg() {
        return digAlg;
    }

    public void setDigAlg(String value) {
        this.digAlg = value;
    }

    public String getDigest() {
        return digest;
    }

    public void setDigest(String value) {
        this.digest = value;
    }

    public Transforms getTransforms() {
        return transforms;
    }

    public void setTransforms(Transforms value) {
        this.transforms = value;
    }
}
