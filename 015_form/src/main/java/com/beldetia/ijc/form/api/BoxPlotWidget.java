/*
 * Describes a box plot chart. It binds a category field and a value field, carries labels for both
 * axes, and can fix the value axis start, end and interval. The constructor sets the row cap to
 * 10000 on top of the chart defaults. getFields adds the two bound fields after the tooltip field.
 * Equality, hash and string form extend the chart ones with all seven properties.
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

public final class BoxPlotWidget extends AbstractChartWidget {

    /**
     * This is applied by the constructor and replaces the chart base class's initial 0.
     */
    public static final int DEFAULT_MAXIMUM_ROWS_LIMIT = 10000;

    /**
     * Both axis labels are optional and stored without checks.
     */
    private String categoryAxisLabel;

    private String valueAxisLabel;

    /**
     * Both bound fields stay null until set, and their setters reject null, so neither can be
     * cleared once set.
     */
    private FieldReference categoryField;

    private FieldReference valueField;

    /**
     * Null means no explicit value is stored for start, end or interval. Start and end are not
     * checked against each other, so start above end is accepted.
     */
    private Double valueAxisStart;

    private Double valueAxisEnd;

    private Double valueAxisInterval;

    public BoxPlotWidget() {
        // By now the chart constructor has set the type id and the EMPTY border. This call passes
        // the positive-limit check in setMaximumRowsLimit.
        setMaximumRowsLimit(DEFAULT_MAXIMUM_ROWS_LIMIT);
    }

    public String getCategoryAxisLabel() {
        return categoryAxisLabel;
    }

    public void setCategoryAxisLabel(String categoryAxisLabel) {
        this.categoryAxisLabel = categoryAxisLabel;
    }

    public String getValueAxisLabel() {
        return valueAxisLabel;
    }

    public void setValueAxisLabel(String valueAxisLabel) {
        this.valueAxisLabel = valueAxisLabel;
    }

    public FieldReference getCategoryField() {
        return categoryField;
    }

    public void setCategoryField(FieldReference categoryField) {
        Preconditions.checkNotNull(categoryField, "categoryField cannot be null");
        this.categoryField = categoryField;
    }

    public FieldReference getValueField() {
        return valueField;
    }

    public void setValueField(FieldReference valueField) {
        Preconditions.checkNotNull(valueField, "valueField cannot be null");
        this.valueField = valueField;
    }

    public Double getValueAxisStart() {
        return valueAxisStart;
    }

    public void setValueAxisStart(Double valueAxisStart) {
        this.valueAxisStart = valueAxisStart;
    }

    public Double getValueAxisEnd() {
        return valueAxisEnd;
    }

    public void setValueAxisEnd(Double yAxisEnd) {
        this.valueAxisEnd = yAxisEnd;
    }

    public Double getValueAxisInterval() {
        return valueAxisInterval;
    }

    public void setValueAxisInterval(Double valueAxisInterval) {
        // Null is accepted and clears the interval.
        if (valueAxisInterval != null) {
            // 0.0 passes and -0.5 throws. NaN also throws, because NaN >= 0.0 is false.
            Preconditions.checkArgument(valueAxisInterval >= 0.0, "valueAxisInterval cannot be less than zero");
        }
        this.valueAxisInterval = valueAxisInterval;
    }

    @Override
    public List<? extends FieldReference> getFields() {
        // AbstractChartWidget does not override getFields, so the inherited part is only the
        // tooltip field. Example: tooltip T, category C, value V gives [T, C, V]. If value equals
        // category C, the result is [T, C].
        final LinkedHashSet<FieldReference> fields = Sets.newLinkedHashSet(super.getFields());
        fields.add(categoryField);
        fields.add(valueField);
        // Category and value may still be unset, and ImmutableList.copyOf rejects null.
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
        final BoxPlotWidget other = (BoxPlotWidget) obj;
        // All seven box plot properties are compared, after the chart and widget state.
        return super.equals(obj)
                && Objects.equal(this.categoryAxisLabel, other.categoryAxisLabel)
                && Objects.equal(this.valueAxisLabel, other.valueAxisLabel)
                && Objects.equal(this.categoryField, other.categoryField)
                && Objects.equal(this.valueField, other.valueField)
                && Objects.equal(this.valueAxisStart, other.valueAxisStart)
                && Objects.equal(this.valueAxisEnd, other.valueAxisEnd)
                && Objects.equal(this.valueAxisInterval, other.valueAxisInterval);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), categoryAxisLabel, valueAxisLabel, categoryField, valueField,
                valueAxisStart, valueAxisEnd, valueAxisInterval);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("categoryAxisLabel", categoryAxisLabel)
                .add("valueAxisLabel", valueAxisLabel)
                .add("categoryField", categoryField)
                .add("valueField", valueField)
                .add("valueAxisStart", valueAxisStart)
                .add("valueAxisEnd", valueAxisEnd)
                .add("valueAxisInterval", valueAxisInterval)
                .addValue(super.toString())
                .toString();
    }
}
