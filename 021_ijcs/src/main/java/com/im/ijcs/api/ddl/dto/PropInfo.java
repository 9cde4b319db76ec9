/*
 * Holds one name/value extra attribute that JAXB writes as XML attributes. The two static helpers
 * build changed copies of a property list and never alter the given list or its entries; names are
 * matched exactly and case-sensitively with equals.
 */
package com.im.ijcs.api.ddl.dto;

import java.util.ArrayList;
import java.util.List;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;

/**
 * One extra attribute (name and value) of a schema item, written as
 * {@code <xAttr name="..." value="..."/>}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class PropInfo {

    @XmlAttribute
    private String name;
    @XmlAttribute
    private String value;

    /** For JAXB. */
    protected PropInfo() {
    }

    public PropInfo(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /**
     * A copy of the list where the property of that name has the value (added at the end when
     * missing).
     */
    public static List<PropInfo> addOrUpdateProperty(List<PropInfo> props, String name, String value) {
        // Every entry with the name is replaced, so duplicates stay duplicated with the new value;
        // the value is appended only when none matched. Example: [a=1, b=2] with b=3 gives [a=1,
        // b=3], and with c=4 gives [a=1, b=2, c=4].
        List<PropInfo> out = new ArrayList<>();
        boolean found = false;
        for (PropInfo p : props) {
            // An entry whose stored name is null throws NullPointerException, since equals is
            // called on it.
            if (p.getName().equals(name)) {
                out.add(new PropInfo(name, value));
                found = true;
            } else {
                out.add(p);
            }
        }
        if (!found) {
            out.add(new PropInfo(name, value));
        }
        return out;
    }

    /**
     * A copy of the list without the property of that name.
     */
    public static List<PropInfo> removeProperty(List<PropInfo> props, String name) {
        List<PropInfo> out = new ArrayList<>();
        for (PropInfo p : props) {
            // All entries with the name are dropped, not just the first; an absent name gives an
            // equal copy.
            if (!p.getName().equals(name)) {
                out.add(p);
            }
        }
        return out;
    }
}
