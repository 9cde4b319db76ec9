package com.beldetia.ijc.form.api;

import com.beldetia.ijc.commons.datarequest.api.FieldReference;
import com.beldetia.ijc.form.api.renderers.Renderer;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.io.Serializable;

/**
 * A single row of the property sheet.
 */
public final class SheetRow implements Serializable {

    /**
     * Changing this value makes rows serialized under the old value unreadable by Java
     * serialization.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The field needs to be rendered in this row.
     */
    private FieldReference field;

    /**
     * The renderer to use in order to render field value in this cell.
     */
    private Renderer renderer;

    /**
     * Row height.
     */
    private int rowHeight;

    /**
     * Title of this row (row header).
     */
    private String title;

    /**
     * Optional tooltip. Defines a field which value will be rendered as
     * tooltip.
     */
    private Tooltip tooltip;


    public SheetRow() {
    }


    public FieldReference getField() {
        return field;
    }


    public void setField(FieldReference field) {
        // A new row has a null field until this is called; once set, it can never go back to null.
        // SheetWidget.addRow rejects rows whose field is still unset.
        Preconditions.checkNotNull(field, "Field cannot be null");
        this.field = field;
    }


    /**
     * Visibility option is no longer used.
     *
     * @return always true.
     */
    @Deprecated
    public boolean isVisible() {
        // Kept for API compatibility. It always answers true, and setVisible ignores its argument,
        // so visibility cannot be switched off.
        return true;
    }


    /**
     * Visibility option is no longer used.
     */
    @Deprecated
    public void setVisible(final boolean visible) {
    }


    public Renderer getRenderer() {
        return renderer;
    }


    public void setRenderer(final Renderer renderer) {
        this.renderer = renderer;
    }


    /**
     * Sets the text what will be rendered into the row header.
     */
    public void setTitle(final String title) {
        this.title = title;
    }


    /**
     * Gets the text what will be rendered into the row header.
     *
     * @return the row title.
     */
    public String getTitle() {
        return title;
    }


    public void setRowHeight(final int rowHeight) {
        this.rowHeight = rowHeight;
    }


    public int getRowHeight() {
        return rowHeight;
    }


    public void setTooltip(final Tooltip tooltip) {
        if (tooltip != null) {
            // Passing null clears the tooltip. A non-null tooltip must already name a field,
            // because the owning widget adds that field to its field list.
            Preconditions.checkNotNull(tooltip.getField(), "Tooltip field cannot be null");
        }
        this.tooltip = tooltip;
    }


    public Tooltip getTooltip() {
        return tooltip;
    }


    @Override
    public boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final SheetRow other = (SheetRow) obj;
        // All five settings take part. Keep hashCode listing exactly the same fields, or rows that
        // are equal may hash differently in sets and maps.
        return Objects.equal(this.field, other.field)
                && Objects.equal(this.renderer, other.renderer)
                && Objects.equal(this.rowHeight, other.rowHeight)
                && Objects.equal(this.title, other.title)
                && Objects.equal(this.tooltip, other.tooltip)
                ;
    }


    @Override
    public int hashCode() {
        return Objects.hashCode(field, renderer, rowHeight, title, tooltip);
    }


    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("field", field)
                .add("renderer", renderer)
                .add("rowHeight", rowHeight)
                .add("title", title)
                .add("tooltip", tooltip)
                .toString()
                ;
    }

}
