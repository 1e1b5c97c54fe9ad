/*
 * Holds a list of transform strings, each written as a repeated transforms element. There is no
 * setter, so the getter creates the list on first use and returns it live for callers to fill.
 */
package com.meldetix.podpisuj.desktopapp.ades.sw602.cxsd;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "transformArray", propOrder = {
        "transforms"
})
public class TransformArray {

    protected List<String> transforms;

    public List<String> getTransforms() {
        if (transforms == null) {
            transforms = new ArrayList<>();
        }
        return this.transforms;
    }
}
