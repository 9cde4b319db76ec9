package com.im.ijcs.api.ddl.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.List;

/**
 * What every kind of stored field has: id, name, description, type and whether a value is
 * required.
 */
@XmlTransient
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class AbstractFieldInfo {

    /**
     * Whether a value must be given; AUTO when the database computes it.
     */
    public enum Required {
        TRUE, FALSE, IMPLICIT, AUTO
    }

    @XmlAttribute
    private String description;
    @XmlAttribute(name = "type")
    private String implType;
    @XmlAttribute
    private Required required;

    protected AbstractFieldInfo() {
    }

    protected AbstractFieldInfo(String description, String implType, Required required) {
        this.description = description;
        this.implType = implType;
        this.required = required;
    }

    public abstract String getId();

    public abstract String getName();

    public abstract List<PropInfo> getXAttributes();

    public String getDescription() {
        return description;
    }

    /**
     * The field's type: field kind, '#', data type capability.
     */
    public String getImplType() {
        return implType;
    }

    public Required getRequired() {
        return required;
    }
}
