/*
 * Base type for every renderer: it holds an expression set id and a FieldReference, and each
 * subclass names itself through getTypeId. The subclasses shown either inherit or chain equals,
 * hashCode and toString, so these two fields take part in every renderer's equality.
 */
package com.beldetia.ijc.form.api.renderers;

import com.beldetia.ijc.commons.datarequest.api.FieldReference;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.io.Serializable;

public abstract class Renderer implements Serializable {

    public abstract String getTypeId();

    private String expressionSetId;
    private FieldReference field;

    protected Renderer() {}

    public String getExpressionSetId() {
        return expressionSetId;
    }

    public void setExpressionSetId(String expressionSetId) {
        this.expressionSetId = expressionSetId;
    }

    /**
     * The accessor pair is named CfField. It reads and writes the field member, which toString
     * labels fieldRef.
     */
    public FieldReference getCfField() {
        return field;
    }

    public void setCfField(FieldReference field) {
        this.field = field;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Comparing exact runtime classes keeps equality symmetric. For example, a FloatRenderer
        // never equals an IntegerRenderer or a TextRenderer, even when every shared field matches.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Renderer other = (Renderer) obj;
        return Objects.equal(this.expressionSetId, other.expressionSetId)
                && Objects.equal(this.field, other.field);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(expressionSetId, field);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("expressionSetId", expressionSetId)
                .add("fieldRef", field)
                .toString();
    }

}
