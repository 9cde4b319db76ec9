/*
 * Adds to a widget one bound field reference, which can be set only to a non-null value. getFields
 * lists that field first, followed by whatever the superclass reports (the tooltip field), with
 * duplicates and null dropped. Equality, hash and string form add the field to the inherited ones.
 */
package com.beldetia.ijc.form.api;

import com.beldetia.ijc.commons.datarequest.api.FieldReference;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.util.LinkedHashSet;
import java.util.List;

public abstract class AbstractSingleFieldWidget extends AbstractWidget {

    /**
     * Stays null until setField runs. Since the setter refuses null, a field cannot be cleared
     * once set.
     */
    private FieldReference field;

    protected AbstractSingleFieldWidget(String typeId, boolean isContainer) {
        super(typeId, isContainer);
    }

    protected AbstractSingleFieldWidget(String typeId) {
        this(typeId, false);
    }

    public void setField(FieldReference field) {
        Preconditions.checkNotNull(field, "Field cannot be null");
        this.field = field;
    }

    public FieldReference getField() {
        return field;
    }

    @Override
    public List<? extends FieldReference> getFields() {
        // The LinkedHashSet keeps insertion order and drops repeats. If the tooltip uses the same
        // field F, the result is [F], not [F, F].
        final LinkedHashSet<FieldReference> fields = Sets.newLinkedHashSet();
        fields.add(field);
        fields.addAll(super.getFields());
        // The field may still be unset, and ImmutableList.copyOf rejects null elements, so null
        // has to be taken out first.
        fields.remove(null);
        return ImmutableList.copyOf(fields);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final AbstractSingleFieldWidget other = (AbstractSingleFieldWidget) obj;
        return super.equals(obj) && Objects.equal(this.field, other.field);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), field);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("field", field)
                .addValue(super.toString())
                .toString();
    }
}
