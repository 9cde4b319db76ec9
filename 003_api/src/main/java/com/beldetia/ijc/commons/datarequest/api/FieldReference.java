/*
 * Immutable value pairing an entity id with a field id, bound by JAXB as XML attributes and by
 * Gson through its exposed fields. Equality and hashing use both ids, so instances work as map
 * keys and set elements.
 */
package com.beldetia.ijc.commons.datarequest.api;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.gson.annotations.Expose;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;

import java.io.Serializable;

/**
 * Thread-safe and stores immutable data.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public final class FieldReference implements Serializable {
    private static final long serialVersionUID = 1L;

    @XmlAttribute
    @Expose
    private final String entityId;

    @XmlAttribute
    @Expose
    private final String fieldId;

    // no-arg constructor for XML binding
    private FieldReference() {
        // Both ids start null; with field access, JAXB writes the attribute values straight into
        // the fields.
        entityId = null;
        fieldId = null;
    }

    public FieldReference(String entityId, String fieldId) {
        // Public construction rejects null ids, so only instances created by XML binding can carry
        // nulls.
        this.entityId = Preconditions.checkNotNull(entityId, "entityId");
        this.fieldId = Preconditions.checkNotNull(fieldId, "fieldId");
    }

    public String getEntityId() {
        return entityId;
    }

    public String getFieldId() {
        return fieldId;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("entityId", entityId).add("fieldId", fieldId).toString();
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(entityId, fieldId);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Exact class comparison; because the class is final, this matches instanceof except for
        // null, which is handled above.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final FieldReference other = (FieldReference) obj;
        return Objects.equal(this.entityId, other.entityId) && Objects.equal(this.fieldId, other.fieldId);
    }

}
