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

/**
 * Widget for sheet.
 * Renders values in a table with 2 columns: in the first column titles are
 * listed, in the second column the values are listed.
 */
public final class SheetWidget extends AbstractWidget {

    /**
     * Width given to the title column until setRowHeaderWidth changes it. The setter does not
     * check the value.
     */
    public static final int DEFAULT_ROW_HEADER_WIDTH = 75;

    private int rowHeaderWidth = DEFAULT_ROW_HEADER_WIDTH;

    /**
     * Row settings of the sheet widget. Never contains null references.
     */
    private final List<SheetRow> rows = Lists.newArrayList();


    public SheetWidget() {
        super(WidgetTypeId.SHEET_WIDGET.getTypeId());
    }


    /**
     * Adds a new row with field to render. And render field value by this
     * renderer. The row will not have title.
     *
     * @return the new row settings.
     */
    public SheetRow addRow(FieldReference field, Renderer renderer) {
        // Both arguments are checked before the row is built, so a failed call leaves the row list
        // unchanged.
        Preconditions.checkNotNull(field, "Field cannot be null");
        Preconditions.checkNotNull(renderer, "Renderer cannot be null");

        SheetRow row = new SheetRow();
        row.setField(field);
        row.setRenderer(renderer);
        // Goes through addRow(SheetRow) so the same null checks guard every way a row can be
        // added.
        addRow(row);
        return row;
    }


    public int getRowHeaderWidth() {
        return rowHeaderWidth;
    }


    public void setRowHeaderWidth(int rowHeaderWidth) {
        this.rowHeaderWidth = rowHeaderWidth;
    }


    /**
     * Clears the row list.
     */
    public void clearRows() {
        rows.clear();
    }


    /**
     * Adds a row setting.
     *
     * @param row cannot be null.
     */
    public void addRow(final SheetRow row) {
        // These two checks keep the invariant that every stored row is non-null and has a field.
        // getRow and getFields dereference both without checking.
        Preconditions.checkNotNull(row, "Row cannot be null.");
        Preconditions.checkNotNull(row.getField(), "Row field cannot be null.");
        rows.add(row);
    }


    /**
     * Adds row settings.
     *
     * @param rows row settings to add. Cannot contain null references.
     */
    public void addRows(final List<? extends SheetRow> rows) {
        // Rows are added one at a time. If a later entry is rejected, the entries before it stay
        // in the widget.
        for (final SheetRow sheetRow : rows) {
            addRow(sheetRow);
        }
    }


    public List<? extends SheetRow> getRows() {
        // Returns a snapshot. Changing the returned list does not change the widget, and later
        // additions do not show up in it.
        return ImmutableList.copyOf(rows);
    }


    /**
     * Gets the row of given field if the field is rendered in the row.
     *
     * @param fieldId the id of the field to look at.
     * @return null if the field is not rendered in the row.
     */
    public SheetRow getRow(final String fieldId) {
        // The first row whose field id matches wins. Other rows for the same field cannot be
        // reached through this method.
        for (final SheetRow rowSettings : ImmutableList.copyOf(getRows())) {
            if (rowSettings.getField().getFieldId().equals(fieldId)) {
                return rowSettings;
            }
        }
        return null;
    }


    @Override
    public List<? extends FieldReference> getFields() {
        // The LinkedHashSet keeps first-seen order and drops duplicates. Fields from the
        // superclass come first, then each row's field, tooltip field and renderer field.
        final LinkedHashSet<FieldReference> fields
                = Sets.newLinkedHashSet(super.getFields());

        for (SheetRow row : rows) {
            fields.add(row.getField());

            final Tooltip toltip = row.getTooltip();
            if (toltip != null) {
                fields.add(toltip.getField());
            }

            fields.add(extractCFField(row.getRenderer()));
        }

        // The steps above may add null; removing it here keeps nulls out of the returned list. A
        // set holds at most one null.
        fields.remove(null);
        return ImmutableList.copyOf(fields);
    }


    @Override
    public boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final SheetWidget other = (SheetWidget) obj;
        // Rows are compared in order, so the same rows in a different order are not equal.
        return super.equals(obj)
                && Objects.equal(this.rowHeaderWidth, other.rowHeaderWidth)
                && Objects.equal(this.rows, other.rows);
    }


    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), rowHeaderWidth, rows);
    }


    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("rowHeaderWidth", rowHeaderWidth)
                .add("rows", rows)
                .addValue(super.toString())
                .toString()
                ;
    }

}
