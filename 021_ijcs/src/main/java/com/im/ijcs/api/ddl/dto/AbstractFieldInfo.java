/*
 * Base of the JAXB-mapped field configurations: description, type and required flag are bound as
 * attributes, while id, name and extra attributes are left to subclasses, so each places them in
 * its own XML order. Owner and sharing are plain properties that callers set after reading.
 */
package com.im.ijcs.api.ddl.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.List;

/**
 * What every kind of stored field has: id, name, description, type and whether a value is
 * required. Owner and sharing belong to custom fields and come from their IJC_CUSTOM_ITEMS row,
 * so they are not written into the XML.
 *
 * @param <T> the concrete field info type
 */
@XmlTransient
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class AbstractFieldInfo<T extends AbstractFieldInfo<T>> implements ItemPersistentInfo {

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
    /**
     * Transient, so null after unmarshalling until setOwner is called; sharing likewise reads as
     * 0.
     */
    @XmlTransient
    private String owner;
    @XmlTransient
    private int sharing;

    protected AbstractFieldInfo() {
    }

    /**
     * Owner and sharing are not taken here and stay null and 0.
     */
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
        // Example from the test: a field kind name, then '#', then a capability name.
        return implType;
    }

    public Required getRequired() {
        return required;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public int getSharing() {
        return sharing;
    }

    public void setSharing(int sharing) {
        this.sharing = sharing;
    }
}
