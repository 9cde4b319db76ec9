/*
 * Query node naming a field. Equality and hash follow the field, and its text form is the field
 * name.
 */
package com.im.df.api.dml;

import com.im.df.api.ddl.DFField;

public final class DFTermField implements DFTerm {

    private final DFField field;

    public DFTermField(DFField field) {
        this.field = field;
    }

    public DFField getField() {
        return field;
    }

    @Override
    public void accept(DFTermVisitor visitor) {
        visitor.visitField(this);
    }

    @Override
    public boolean equals(Object obj) {
        // Needs a non-null field, as do hashCode and toString.
        return obj instanceof DFTermField && field.equals(((DFTermField) obj).field);
    }

    @Override
    public int hashCode() {
        return field.hashCode();
    }

    @Override
    public String toString() {
        return field.getName();
    }
}
