/*
 * Models a tree table widget as two ordered lists of columns, group columns and value columns,
 * registered under the outline widget type id. Columns are added either ready-made or built from a
 * field and renderer, and a column that is visible when added must carry a field. getFields
 * gathers every field the widget needs from the base widget, each column, each tooltip and each
 * renderer, without duplicates and in first-seen order. Getters return immutable copies, so
 * callers change the column lists only through the add and clear methods.
 */
package com.beldetia.ijc.form.api;

import com.beldetia.ijc.commons.datarequest.api.FieldReference;
import com.beldetia.ijc.form.api.renderers.Renderer;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.LinkedHashSet;
import java.util.List;

public final class TreeTableWidget extends AbstractWidget {

    /**
     * Zero or less means no explicit width has been set, and getGroupColumnWidth then derives one.
     */
    private int groupColumnWidth;
    private final List<TreeTableColumn> groupColumns = Lists.newArrayList();
    private final List<TreeTableColumn> valueColumns = Lists.newArrayList();

    public TreeTableWidget() {
        super(WidgetTypeId.OUTLINE_WIDGET.getTypeId());
    }

    /**
     * Returns the set width when it is positive, otherwise DEFAULT_WIDTH per group column. For
     * example, 3 group columns with no width set give 3 * 60 = 180, and no group columns give 0.
     */
    public int getGroupColumnWidth() {
        if (groupColumnWidth > 0) {
            return groupColumnWidth;
        }
        return groupColumns.size() * TreeTableColumn.DEFAULT_WIDTH;
    }

    public void setGroupColumnWidth(int treeColumnWidth) {
        this.groupColumnWidth = treeColumnWidth;
    }

    /**
     * Null arguments fail with these messages before any column is built. The new column is
     * returned so the caller can still set its title, width or tooltip.
     */
    public TreeTableColumn addGroupColumn(FieldReference field, Renderer renderer) {
        Preconditions.checkNotNull(field, "Field cannot be null");
        Preconditions.checkNotNull(renderer, "Renderer cannot be null");
        TreeTableColumn column = new TreeTableColumn();
        column.setField(field);
        column.setRenderer(renderer);
        addGroupColumn(column);
        return column;
    }

    public TreeTableColumn addValueColumn(FieldReference field, Renderer renderer) {
        Preconditions.checkNotNull(field, "Field cannot be null");
        Preconditions.checkNotNull(renderer, "Renderer cannot be null");
        TreeTableColumn column = new TreeTableColumn();
        column.setField(field);
        column.setRenderer(renderer);
        addValueColumn(column);
        return column;
    }

    /**
     * A hidden column may lack a field, but a visible one must have one; visibility changed after
     * adding is not checked again, and the same column may be added more than once.
     */
    public void addGroupColumn(TreeTableColumn column) {
        Preconditions.checkNotNull(column, "Column cannot be null");
        if (column.isVisible()) {
            Preconditions.checkNotNull(column.getField(), "Column field cannot be null.");
        }
        groupColumns.add(column);
    }

    public void addValueColumn(TreeTableColumn column) {
        Preconditions.checkNotNull(column, "Column cannot be null");
        if (column.isVisible()) {
            Preconditions.checkNotNull(column.getField(), "Column field cannot be null.");
        }
        valueColumns.add(column);
    }

    public void clearGroupColumns() {
        groupColumns.clear();
    }

    public void clearValueColumns() {
        valueColumns.clear();
    }

    public List<? extends TreeTableColumn> getGroupColumns() {
        return ImmutableList.copyOf(groupColumns);
    }

    public List<? extends TreeTableColumn> getValueColumns() {
        return ImmutableList.copyOf(valueColumns);
    }

    @Override
    public List<? extends FieldReference> getFields() {
        // A LinkedHashSet keeps one copy of each field in insertion order: base fields first, then
        // group columns, then value columns.
        LinkedHashSet<FieldReference> fields = Sets.newLinkedHashSet(super.getFields());
        for (TreeTableColumn column : groupColumns) {
            fields.add(column.getField());
            Tooltip toltip = column.getTooltip();
            if (toltip != null) {
                fields.add(toltip.getField());
            }
            fields.add(extractCFField(column.getRenderer()));
        }
        for (TreeTableColumn column : valueColumns) {
            fields.add(column.getField());
            Tooltip toltip = column.getTooltip();
            if (toltip != null) {
                fields.add(toltip.getField());
            }
            fields.add(extractCFField(column.getRenderer()));
        }
        // Drops the null added by a column without a field or by a renderer for which
        // extractCFField gave null, so the result holds only actual references.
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
        final TreeTableWidget other = (TreeTableWidget) obj;
        // Group width is compared through the getter, so an unset width and an explicit width
        // equal to the derived value count as equal; for example, 0 with two group columns matches
        // an explicit 120.
        return super.equals(obj)
            && Objects.equal(getGroupColumnWidth(), other.getGroupColumnWidth())
            && Objects.equal(groupColumns, other.groupColumns)
            && Objects.equal(valueColumns, other.valueColumns);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), getGroupColumnWidth(), groupColumns, valueColumns);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("groupColumnWidth", getGroupColumnWidth())
            .add("groupColumns", groupColumns)
            .add("valueColumns", valueColumns)
            .addValue(super.toString())
            .toString();
    }

}
