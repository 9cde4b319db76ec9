package com.beldetia.ijc.form.api;

import com.beldetia.ijc.commons.datarequest.api.FieldReference;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.LinkedHashSet;
import java.util.List;

/**
 * Widget to represent the data of a row as a radar chart.
 */
public final class RadarChartWidget extends AbstractChartWidget {

    /**
     * Default value for the maximum rows.
     */
    public static final int DEFAULT_MAXIMUM_ROWS_LIMIT = 10;

    /**
     * Default value for the line width.
     */
    public static final double DEFAULT_LINE_WIDTH = 0.5d;

    private FieldReference legendField;
    private double lineWidth = DEFAULT_LINE_WIDTH;
    private boolean fillWeb = true;
    private boolean showAxisTicks = true;
    private final List<DataField> dataFields = Lists.newArrayList();

    /**
     * Constructor.
     */
    public RadarChartWidget() {
        // A new radar chart starts on the selection dataset with a row limit of 10.
        setForegroundDatasetType(DatasetType.SELECTION);
        setMaximumRowsLimit(DEFAULT_MAXIMUM_ROWS_LIMIT);
    }

    /**
     * Gets the legend field.
     *
     * @return the legend field
     */
    public FieldReference getLegendField() {
        return legendField;
    }

    /**
     * Sets the legend field.
     *
     * @param legendField legend field
     */
    public void setLegendField(FieldReference legendField) {
        // The legend field starts as null but cannot be set back to null here.
        Preconditions.checkNotNull(legendField, "legendField cannot be null");
        this.legendField = legendField;
    }

    /**
     * Gets the line width.
     *
     * @return the line width
     */
    public double getLineWidth() {
        return lineWidth;
    }

    /**
     * Sets the line width.
     *
     * @param lineWidth line width
     */
    public void setLineWidth(double lineWidth) {
        // Only strictly positive widths are accepted. 0, negatives and NaN (NaN > 0 is false)
        // throw IllegalArgumentException.
        Preconditions.checkArgument(lineWidth > 0d, "lineWidth cannot be zero or less");
        this.lineWidth = lineWidth;
    }

    /**
     * Returns true if the web is filled by a color.
     *
     * @return true if the web is filled
     */
    public boolean isFillWeb() {
        return fillWeb;
    }

    /**
     * Sets if the web is filled by a color.
     *
     * @param fillWeb the web is filled
     */
    public void setFillWeb(boolean fillWeb) {
        this.fillWeb = fillWeb;
    }

    /**
     * Returns true if the web's coordinates are shown with tics.
     *
     * @return true if the axis ticks shown
     */
    public boolean isShowAxisTicks() {
        return showAxisTicks;
    }

    /**
     * Sets if the web's coordinates are shown with tics.
     *
     * @param showAxisTicks the ticks are shown
     */
    public void setShowAxisTicks(boolean showAxisTicks) {
        this.showAxisTicks = showAxisTicks;
    }

    /**
     * Gets all data fields.
     *
     * @return an immutable copy of the data fields
     */
    public List<? extends DataField> getDataFields() {
        // Snapshot copy. Adding or clearing fields afterwards does not affect lists already
        // returned.
        return ImmutableList.copyOf(dataFields);
    }

    /**
     * Adds a data field.
     *
     * @param dataField to be added
     */
    public void addDataField(DataField dataField) {
        // Null is rejected, but duplicates are kept. The same DataField added twice appears twice
        // in getDataFields.
        Preconditions.checkNotNull(dataField, "dataField cannot be null");
        dataFields.add(dataField);
    }

    /**
     * Clears all data fields.
     */
    public void clearDataFields() {
        dataFields.clear();
    }

    @Override
    public List<? extends FieldReference> getFields() {
        // The LinkedHashSet keeps first-seen order and drops repeats. Base fields come first, then
        // the legend, then data fields in insertion order. With base [A], legend A and data fields
        // B, A, the result is [A, B].
        final LinkedHashSet<FieldReference> fields = Sets.newLinkedHashSet(super.getFields());
        fields.add(legendField);
        for (DataField dataField : dataFields) {
            fields.add(dataField.getField());
        }
        // The legend field is null until it is set. Removing null keeps ImmutableList.copyOf from
        // throwing NullPointerException.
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
        final RadarChartWidget other = (RadarChartWidget) obj;
        // dataFields are compared as lists, so the same fields in a different order make two
        // widgets unequal. The doubles are boxed and compared with Double.equals.
        return super.equals(obj)
                && Objects.equal(legendField, other.legendField)
                && Objects.equal(lineWidth, other.lineWidth)
                && Objects.equal(fillWeb, other.fillWeb)
                && Objects.equal(showAxisTicks, other.showAxisTicks)
                && Objects.equal(dataFields, other.dataFields);
    }

    @Override
    public int hashCode() {
        // The list hash depends on element order, which matches the order-sensitive list
        // comparison in equals.
        return Objects.hashCode(
                super.hashCode(), lineWidth, fillWeb, showAxisTicks, dataFields);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("lineWidth", lineWidth)
                .add("fillWeb", fillWeb)
                .add("showAxisTicks", showAxisTicks)
                .add("dataFields", dataFields)
                .addValue(super.toString()).toString();
    }

    /**
     * Data field POJO. Contains a name, a field, an origin value and a maximum
     * value.
     */
    public static final class DataField {

        /**
         * Immutable value object. name and field are required; originValue and maxValue may be
         * null.
         */
        private final String name;
        private final FieldReference field;
        private final Double originValue;
        private final Double maxValue;

        /**
         * Creates a data field.
         *
         * @param name name of the data field
         * @param field field
         * @param originValue origin value
         * @param maxValue maximum value
         */
        public DataField(String name, FieldReference field, Double originValue, Double maxValue) {
            // Both required arguments are checked before any field is assigned, so a failed check
            // creates no partial object.
            Preconditions.checkNotNull(name, "name cannot be null");
            Preconditions.checkNotNull(field, "field cannot be null");
            this.name = name;
            this.field = field;
            this.originValue = originValue;
            this.maxValue = maxValue;
        }

        /**
         * Gets the name.
         *
         * @return name of the data field
         */
        public String getName() {
            return name;
        }

        /**
         * Gets assigned field.
         *
         * @return field
         */
        public FieldReference getField() {
            return field;
        }

        /**
         * Gets the origin value.
         *
         * @return origin value
         */
        public Double getOriginValue() {
            return originValue;
        }

        /**
         * Gets the maximum value.
         *
         * @return maximum value
         */
        public Double getMaxValue() {
            return maxValue;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final DataField other = (DataField) obj;
            // Null origin or maximum values equal only null, because Objects.equal handles null on
            // either side.
            return Objects.equal(name, other.name)
                    && Objects.equal(field, other.field)
                    && Objects.equal(originValue, other.originValue)
                    && Objects.equal(maxValue, other.maxValue);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(name, field, originValue, maxValue);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("name", name)
                    .add("field", field)
                    .add("originValue", originValue)
                    .add("maxValue", maxValue)
                    .toString();
        }
    }
}
