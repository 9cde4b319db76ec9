/*
 * Immutable pairing of a field reference with an ascending or descending direction, created only
 * through the static factory, which rejects null for either part with a NullPointerException
 * naming the argument. Equality and hash code use both parts, so two sorts on the same field in
 * opposite directions differ, which matters where sorts are held in sets, as a request group's
 * sorts are.
 */
package com.beldetia.ijc.commons.datarequest.api;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

public final class Sort {

    public static enum SortType {

        ASCENDING, DESCENDING
    }
    private final FieldReference fieldReference;
    private final SortType type;

    private Sort(FieldReference fieldReference, SortType type) {
        super();
        this.fieldReference = Preconditions.checkNotNull(fieldReference, "fieldReference");
        this.type = Preconditions.checkNotNull(type, "type");
    }

    public FieldReference getFieldReference() {
        return fieldReference;
    }

    public SortType getType() {
        return type;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(fieldReference, type);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Sort other = (Sort) obj;
        return Objects.equal(this.fieldReference, other.fieldReference) && Objects.equal(this.type, other.type);
    }

    @Override
    public String toString() {
        // For a field id "name" sorted descending this gives "name[DESCENDING]".
        return fieldReference.getFieldId() + "[" + getType() + "]";
    }

    public static Sort of(FieldReference fieldReference, SortType type) {
        return new Sort(fieldReference, type);
    }
}
