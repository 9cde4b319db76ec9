/*
 * Describes a table widget: table-wide display settings plus an ordered list of TableColumn
 * settings, one per displayed field. Columns are added one at a time, in bulk, or built from a
 * field and renderer pair, and they keep insertion order. getFields merges the superclass's fields
 * with each column's field, tooltip field and renderer-derived field into one duplicate-free list.
 * equals, hashCode and toString use the resolved header font rather than the stored one.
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

public final class TableWidget extends AbstractWidget {

    /**
     * Starting value of rowHeight for a new widget.
     */
    public static final int DEFAULT_ROW_HEIGHT = 20;

    /**
     * Determines whether the height of the row is automatically calculated
     * from the heights of the rendered cells in the row.
     */
    private boolean autoRowHeight = true;

    /**
     * Font used for table headers.
     */
    private Font headerFont;

    private boolean fitToScreen = true;

    /**
     * Every new widget starts with CURRENT_RESULTS until setDatasetType changes it.
     */
    private DatasetType datasetType = DatasetType.CURRENT_RESULTS;

    /**
     * Background color of the header.
     */
    private String headerBackgroundColor;

    /**
     * Horizontal alignment of the header title.
     */
    private int headerAlignment = -1;

    /**
     * Number of rows to use for table header.
     */
    private int headerRows = 1;

    /**
     * Default row height.
     */
    private int rowHeight = DEFAULT_ROW_HEIGHT;

    private boolean showTableHeader = true;

    private boolean showVerticalLines = true;

    /**
     * Starts at 0; the setter applies no range check.
     */
    private int fixedColumnCount = 0;

    private boolean hideEmptyColumns;

    /**
     * Holds columns in insertion order. Only addColumn writes to it, so it never holds a null.
     */
    private final List<TableColumn> columns = Lists.newArrayList();


    public TableWidget() {
        super(WidgetTypeId.TABLE_WIDGET.getTypeId());
    }


    /**
     * A null stored font resolves to the inherited default font. So a widget whose header font was
     * set to a value equal to that default equals, and hashes like, one that never set it.
     */
    public Font getHeaderFont() {
        return headerFont == null ? getDefaultFont() : headerFont;
    }


    /**
     * Sets custom font for table headers.
     */
    public void setHeaderFont(Font headerFont) {
        this.headerFont = headerFont;
    }


    public boolean isAutoRowHeight() {
        return autoRowHeight;
    }


    public void setAutoRowHeight(boolean autoRowHeight) {
        this.autoRowHeight = autoRowHeight;
    }


    public boolean isFitToScreen() {
        return fitToScreen;
    }


    public void setFitToScreen(boolean fitToScreen) {
        this.fitToScreen = fitToScreen;
    }


    public DatasetType getDatasetType() {
        return datasetType;
    }


    public void setDatasetType(DatasetType datasetType) {
        this.datasetType = datasetType;
    }


    /**
     * Returns a snapshot copy, so callers cannot change the widget's list, and later adds are not
     * reflected in the returned list.
     */
    public List<? extends TableColumn> getColumns() {
        return ImmutableList.copyOf(columns);
    }


    public void clearColumns() {
        columns.clear();
    }


    /**
     * Any column is accepted, even one whose field is still null.
     */
    public void addColumn(TableColumn column) {
        Preconditions.checkNotNull(column, "Column cannot be null.");
        columns.add(column);
    }


    /**
     * Adds one element at a time in list order. If a null element is met, the elements before it
     * stay added. A null list throws NullPointerException.
     */
    public void addColumns(List<? extends TableColumn> columns) {
        for (final TableColumn tableColumn : columns) {
            addColumn(tableColumn);
        }
    }


    public String getHeaderBackgroundColor() {
        return headerBackgroundColor;
    }


    /**
     * Sets the background color of the header.
     */
    public void setHeaderBackgroundColor(String headerBackgroundColor) {
        this.headerBackgroundColor = headerBackgroundColor;
    }


    public int getHeaderAlignment() {
        return headerAlignment;
    }


    public void setHeaderAlignment(int headerAlignment) {
        this.headerAlignment = headerAlignment;
    }


    public int getHeaderRows() {
        return headerRows;
    }


    public void setHeaderRows(int headerRows) {
        this.headerRows = headerRows;
    }


    public int getRowHeight() {
        return rowHeight;
    }


    public void setRowHeight(int rowHeight) {
        this.rowHeight = rowHeight;
    }


    public boolean isShowTableHeader() {
        return showTableHeader;
    }


    public void setShowTableHeader(boolean showTableHeader) {
        this.showTableHeader = showTableHeader;
    }


    public boolean isShowVerticalLines() {
        return showVerticalLines;
    }


    public void setShowVerticalLines(boolean showVerticalLines) {
        this.showVerticalLines = showVerticalLines;
    }


    public int getFixedColumnCount() {
        return fixedColumnCount;
    }


    public void setFixedColumnCount(int fixedColumnCount) {
        this.fixedColumnCount = fixedColumnCount;
    }


    public boolean isHideEmptyColumns() {
        return hideEmptyColumns;
    }


    public void setHideEmptyColumns(boolean hideEmptyColumns) {
        this.hideEmptyColumns = hideEmptyColumns;
    }


    /**
     * Gets the column settings by field id.
     *
     * @param fieldId the id of the field to look at.
     * @return the setting of given field.
     */
    public TableColumn getColumn(String fieldId) {
        // Linear scan in column order; the first column whose field id matches wins, so duplicates
        // after it are never returned.
        for (final TableColumn colSettings
                : ImmutableList.copyOf(getColumns())) {
            // Calling equals on fieldId makes a null fieldId throw NullPointerException once there
            // is at least one column.
            if (fieldId.equals(colSettings.getField().getFieldId())) {
                return colSettings;
            }
        }
        // Reached when no column matches, or when there are no columns at all.
        return null;
    }


    /**
     * Adds a new column with field to render. And render field value by this
     * renderer.
     *
     * @return the new column settings.
     */
    public TableColumn addColumn(FieldReference field, Renderer renderer) {
        // Both checks run before the column is built, so a bad argument leaves the column list
        // unchanged.
        Preconditions.checkNotNull(field, "Field cannot be null");
        Preconditions.checkNotNull(renderer, "Renderer cannot be null");

        final TableColumn column = new TableColumn();
        column.setField(field);
        column.setRenderer(renderer);
        // Goes through addColumn so that every insertion passes the same null check. The returned
        // column is the same instance held in the list, so later changes to it affect the widget.
        addColumn(column);
        return column;
    }


    @Override
    public List<? extends FieldReference> getFields() {
        // LinkedHashSet drops duplicates but keeps first-seen order, starting with the
        // superclass's fields.
        final LinkedHashSet<FieldReference> fields
                = Sets.newLinkedHashSet(super.getFields());

        for (TableColumn column : columns) {
            // For example: super gives [A]; column 1 has field B, tooltip field A, and its
            // renderer yields null; column 2 has field C, no tooltip, and its renderer yields B.
            // The set becomes A, B, null, C.
            fields.add(column.getField());

            final Tooltip toltip = column.getTooltip();
            if (toltip != null) {
                fields.add(toltip.getField());
            }

            // Whatever extractCFField yields for the renderer is added, and a null result is
            // dropped at the end.
            fields.add(extractCFField(column.getRenderer()));
        }

        // Removes the single null that columns without a field, or renderers yielding nothing, may
        // have added. The example above ends as [A, B, C].
        fields.remove(null);
        // The snapshot is immutable, and it is safe to build only because the null was removed
        // first, since ImmutableList rejects null elements.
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
        final TableWidget other = (TableWidget) obj;
        // Columns are compared as ordered lists, so the same columns in a different order make two
        // widgets unequal.
        return super.equals(obj)
                && Objects.equal(this.autoRowHeight, other.autoRowHeight)
                && Objects.equal(this.getHeaderFont(), other.getHeaderFont())
                && Objects.equal(this.fitToScreen, other.fitToScreen)
                && Objects.equal(this.datasetType, other.datasetType)
                && Objects.equal(this.headerBackgroundColor, other.headerBackgroundColor)
                && Objects.equal(this.headerAlignment, other.headerAlignment)
                && Objects.equal(this.headerRows, other.headerRows)
                && Objects.equal(this.rowHeight, other.rowHeight)
                && Objects.equal(this.showTableHeader, other.showTableHeader)
                && Objects.equal(this.showVerticalLines, other.showVerticalLines)
                && Objects.equal(this.fixedColumnCount, other.fixedColumnCount)
                && Objects.equal(this.hideEmptyColumns, other.hideEmptyColumns)
                && Objects.equal(this.columns, other.columns)
                ;
    }


    @Override
    public int hashCode() {
        // Mirrors equals, including the resolved header font and the ordered column list, so equal
        // widgets hash alike.
        return Objects.hashCode(
                super.hashCode(),
                autoRowHeight,
                getHeaderFont(),
                fitToScreen,
                datasetType,
                headerBackgroundColor,
                headerAlignment,
                headerRows,
                rowHeight,
                showTableHeader,
                showVerticalLines,
                fixedColumnCount,
                hideEmptyColumns,
                columns);
    }


    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("autoRowHeight", autoRowHeight)
                .add("headerFont", getHeaderFont())
                .add("fitToScreen", fitToScreen)
                .add("datasetType", datasetType)
                .add("headerBackgroundColor", headerBackgroundColor)
                .add("headerAlignment", headerAlignment)
                .add("headerRows", headerRows)
                .add("rowHeight", rowHeight)
                .add("showTableHeader", showTableHeader)
                .add("showVerticalLines", showVerticalLines)
                .add("fixedColumnCount", fixedColumnCount)
                .add("hideEmptyColumns", hideEmptyColumns)
                .add("columns", columns)
                .addValue(super.toString())
                .toString()
                ;
    }

}
