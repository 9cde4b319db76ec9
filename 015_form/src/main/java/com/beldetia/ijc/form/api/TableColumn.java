/*
 * Holds the mutable, serializable settings of one table column: the field it shows, the renderer
 * for that field's value, an optional tooltip, the width, and the header's title, alignment, font
 * and background color. TableWidget keeps these in an ordered list. It reads the field, the
 * tooltip's field and the renderer from each column to build its field list, and it compares whole
 * column lists through the equals defined here. A new column has no field, renderer or tooltip
 * until the setters supply them.
 */
package com.beldetia.ijc.form.api;

import com.beldetia.ijc.commons.datarequest.api.FieldReference;
import com.beldetia.ijc.form.api.renderers.Renderer;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.io.Serializable;

/**
 * Settings of a single column of the table widget.
 */
public final class TableColumn implements Serializable {

    /**
     * Starting width of every new column until setColumnWidth changes it.
     */
    public static final int DEFAULT_WIDTH = 60;

    /**
     * Starting header alignment; TableWidget's own headerAlignment also starts at -1.
     */
    public static final int DEFAULT_HEADER_ALIGNMENT = -1;

    private static final long serialVersionUID = 1L;

    /**
     * Width of this column.
     */
    private int columnWidth = DEFAULT_WIDTH;

    /**
     * Field what will be rendered in this column.
     */
    private FieldReference field;

    /**
     * Horizontal alignment of the header title.
     */
    private int headerAlignment = DEFAULT_HEADER_ALIGNMENT;

    /**
     * Header title of this column.
     */
    private String headerTitle;

    /**
     * Header font of this column.
     */
    private Font headerFont;

    /**
     * Header background color of this column.
     */
    private String headerBackgroundColor;

    /**
     * Renderer for rendering field value in this column.
     */
    private Renderer renderer;

    /**
     * Tooltip of this column.
     */
    private Tooltip tooltip;


    /**
     * Every setting starts at its default: width 60, alignment -1, and every object field null.
     */
    public TableColumn() {
    }


    public int getColumnWidth() {
        return columnWidth;
    }


    public void setColumnWidth(int columnWidth) {
        this.columnWidth = columnWidth;
    }


    public FieldReference getField() {
        return field;
    }


    /**
     * Rejects null with a NullPointerException, so once a field is set it cannot be cleared
     * through this setter.
     */
    public void setField(FieldReference field) {
        Preconditions.checkNotNull(field, "Field cannot be null");
        this.field = field;
    }


    public int getHeaderAlignment() {
        return headerAlignment;
    }


    public void setHeaderAlignment(int headerAlignment) {
        this.headerAlignment = headerAlignment;
    }


    public String getHeaderTitle() {
        return headerTitle;
    }


    public void setHeaderTitle(String headerTitle) {
        this.headerTitle = headerTitle;
    }


    /**
     * Visibility option is no longer used.
     *
     * @return always true.
     */
    @Deprecated
    public boolean isVisible() {
        return true;
    }


    /**
     * Visibility option is no longer used.
     */
    @Deprecated
    public void setVisible(final boolean visible) {
    }


    /**
     * Unlike TableWidget.getHeaderFont, this returns the stored value with no fallback, so it is
     * null until a font is set.
     */
    public Font getHeaderFont() {
        return headerFont;
    }


    public void setHeaderFont(Font headerFont) {
        this.headerFont = headerFont;
    }


    public String getHeaderBackgroundColor() {
        return headerBackgroundColor;
    }


    public void setHeaderBackgroundColor(String headerBackgroundColor) {
        this.headerBackgroundColor = headerBackgroundColor;
    }


    public Renderer getRenderer() {
        return renderer;
    }


    public void setRenderer(Renderer renderer) {
        this.renderer = renderer;
    }


    /**
     * Null clears the tooltip. A non-null tooltip must already have its field set, otherwise a
     * NullPointerException is thrown and the old tooltip stays.
     */
    public void setTooltip(Tooltip tooltip) {
        if (tooltip != null) {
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
        // The exact class check means a subclass instance never equals a TableColumn, which keeps
        // equals symmetric.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final TableColumn other = (TableColumn) obj;
        // All eight settings take part, so two columns built with the same calls compare equal.
        // TableWidget relies on this when it compares its column lists.
        return Objects.equal(this.columnWidth, other.columnWidth)
                && Objects.equal(this.field, other.field)
                && Objects.equal(this.headerAlignment, other.headerAlignment)
                && Objects.equal(this.headerTitle, other.headerTitle)
                && Objects.equal(this.headerFont, other.headerFont)
                && Objects.equal(this.headerBackgroundColor, other.headerBackgroundColor)
                && Objects.equal(this.renderer, other.renderer)
                && Objects.equal(this.tooltip, other.tooltip)
                ;
    }


    @Override
    public int hashCode() {
        // Uses the same eight values as equals, so equal columns give equal hash codes.
        return Objects.hashCode(
                columnWidth,
                field,
                headerAlignment,
                headerTitle,
                headerFont,
                headerBackgroundColor,
                renderer,
                tooltip);
    }


    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("columnWidth", columnWidth)
                .add("field", field)
                .add("headerAlignment", headerAlignment)
                .add("headerFont", headerFont)
                .add("headerBackgroundColor", headerBackgroundColor)
                .add("renderer", renderer)
                .add("tooltip", tooltip)
                .toString()
                ;
    }

}
