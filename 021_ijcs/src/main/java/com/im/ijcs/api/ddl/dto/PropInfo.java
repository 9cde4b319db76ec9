package com.im.ijcs.api.ddl.dto;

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
}
