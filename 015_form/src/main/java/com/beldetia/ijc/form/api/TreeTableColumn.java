/*
 * Holds the settings of one tree table column: width, visibility, title, aggregate function name,
 * bound field, renderer and an optional tooltip. The setters for field and renderer reject null.
 * The tooltip setter accepts null but rejects a tooltip whose own field is null, so these checks
 * run when a value is assigned. Equality, hash code and string form cover all seven settings, so
 * two columns with the same settings compare equal and hash alike.
 */
package com.beldetia.ijc.form.api;

import com.beldetia.ijc.commons.datarequest.api.FieldReference;
import com.beldetia.ijc.form.api.renderers.Renderer;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

public final class TreeTableColumn {

    /**
     * Width every new column starts with; TreeTableWidget also multiplies it by the group column
     * count when no explicit group width is set.
     */
    public static final int DEFAULT_WIDTH = 60;

    private int width = DEFAULT_WIDTH;
    private boolean visible = true;
    private String title;
    private String aggreagateFunction;
    private FieldReference field;
    private Renderer renderer;
    private Tooltip tooltip;

    public int getWidth() {
        return width;
    }

    /**
     * No range check is made, so zero or negative widths are stored as given.
     */
    public void setWidth(int width) {
        this.width = width;
    }

    public FieldReference getField() {
        return field;
    }

    public void setField(FieldReference field) {
        Preconditions.checkNotNull(field, "Field cannot be null");
        this.field = field;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAggregateFunction() {
        return aggreagateFunction;
    }

    public void setAggregateFunction(String aggreagateFunction) {
        this.aggreagateFunction = aggreagateFunction;
    }

    public Renderer getRenderer() {
        return renderer;
    }

    public void setRenderer(Renderer renderer) {
        Preconditions.checkNotNull(renderer, "Renderer cannot be null");
        this.renderer = renderer;
    }

    public void setTooltip(Tooltip tooltip) {
        // A null tooltip clears the column's tooltip. A non-null one must already have its field
        // set; otherwise a NullPointerException is thrown and the previous tooltip is kept.
        if (tooltip != null) {
            Preconditions.checkNotNull(tooltip.getField(), "Tooltip field cannot be null");
        }
        this.tooltip = tooltip;
    }

    public Tooltip getTooltip() {
        return tooltip;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final TreeTableColumn other = (TreeTableColumn) obj;
        // Every setting takes part, including the nullable title, aggregate function and tooltip,
        // which Objects.equal treats as equal when both sides are null.
        return Objects.equal(width, other.width)
            && Objects.equal(visible, other.visible)
            && Objects.equal(title, other.title)
            && Objects.equal(aggreagateFunction, other.aggreagateFunction)
            && Objects.equal(field, other.field)
            && Objects.equal(renderer, other.renderer)
            && Objects.equal(tooltip, other.tooltip);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(width, visible, title, aggreagateFunction, field, renderer, tooltip);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("width", width)
            .add("visible", visible)
            .add("title", title)
            .add("aggreagateFunction", aggreagateFunction)
            .add("field", field)
            .add("renderer", renderer)
            .add("tooltip", tooltip)
            .toString();
    }

}
