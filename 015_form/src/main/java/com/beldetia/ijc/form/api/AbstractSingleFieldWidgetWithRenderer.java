/*
 * Extends the single-field widget with an optional renderer. Its getFields appends the renderer's
 * conditional formatting field after the inherited field and tooltip references. The renderer also
 * takes part in equality, hash and string form.
 */
package com.beldetia.ijc.form.api;

import com.beldetia.ijc.commons.datarequest.api.FieldReference;
import com.beldetia.ijc.form.api.renderers.Renderer;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.util.LinkedHashSet;
import java.util.List;

public abstract class AbstractSingleFieldWidgetWithRenderer extends AbstractSingleFieldWidget {

    /**
     * Optional. Null is allowed and simply adds no field in getFields.
     */
    private Renderer renderer;

    protected AbstractSingleFieldWidgetWithRenderer(String typeId, boolean isContainer) {
        super(typeId, isContainer);
    }

    protected AbstractSingleFieldWidgetWithRenderer(String typeId) {
        this(typeId, false);
    }

    public void setRenderer(Renderer renderer) {
        this.renderer = renderer;
    }

    public Renderer getRenderer() {
        return renderer;
    }

    @Override
    public List<? extends FieldReference> getFields() {
        // Starts from the inherited list, field first and then the tooltip field. extractCFField
        // returns null when either the renderer or its conditional formatting field is absent.
        // Example: field F, no tooltip, renderer field C gives [F, C]. If C equals F, the result
        // is just [F].
        final LinkedHashSet<FieldReference> fields = Sets.newLinkedHashSet(super.getFields());
        fields.add(extractCFField(getRenderer()));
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
        final AbstractSingleFieldWidgetWithRenderer other = (AbstractSingleFieldWidgetWithRenderer) obj;
        return super.equals(obj) && Objects.equal(this.renderer, other.renderer);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), renderer);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("renderer", renderer)
                .addValue(super.toString())
                .toString();
    }
}
