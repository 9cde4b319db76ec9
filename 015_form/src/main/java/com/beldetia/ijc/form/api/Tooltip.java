/*
 * Holds one mutable field reference. Equality, hash and text form depend only on that field, which
 * is null until setField is called.
 */
package com.beldetia.ijc.form.api;

import com.beldetia.ijc.commons.datarequest.api.FieldReference;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.io.Serializable;

/**
 * Tooltip of a widget, column or row: the field whose value is shown.
 */
public final class Tooltip implements Serializable {

    private static final long serialVersionUID = 1L;

    private FieldReference field;

    public FieldReference getField() {
        return field;
    }

    public void setField(FieldReference field) {
        this.field = field;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        // Two tooltips that both have no field are equal.
        return Objects.equal(this.field, ((Tooltip) obj).field);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(field);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("field", field).toString();
    }
}
