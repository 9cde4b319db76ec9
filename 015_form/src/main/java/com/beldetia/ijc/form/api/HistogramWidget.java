/*
 * Holds the settings of a histogram chart: axis labels, a bound field, an optional category field,
 * a y-axis range and interval, and bin settings. The constructor sets a maximum row limit of 10000
 * through the inherited setter. The numeric settings are boxed so each may be null, and the
 * interval and bin-count setters reject negatives while still accepting null. getFields merges the
 * inherited field references with the bound and category fields into one ordered list without
 * duplicates or nulls.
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

public final class HistogramWidget extends AbstractChartWidget {

  /**
   * Passed to setMaximumRowsLimit by the constructor, so every new histogram starts with this
   * limit until it is changed.
   */
  public static final int DEFAULT_MAXIMUM_ROWS_LIMIT = 10000;

  private String xAxisLabel;
  private String yAxisLabel;

  private FieldReference boundField;
  private FieldReference categoryField;

  /**
   * Boxed so each may be null; of these three, only yAxisInterval is checked for sign.
   */
  private Double yAxisStart;
  private Double yAxisEnd;
  private Double yAxisInterval;

  /**
   * numberOfBins and binsInterval must be zero or more when set; binsStartValue may take any value
   * or null.
   */
  private Integer numberOfBins;
  private Double binsInterval;
  private Double binsStartValue;

  public HistogramWidget() {
    super();
    setMaximumRowsLimit(DEFAULT_MAXIMUM_ROWS_LIMIT);
  }

  public String getXAxisLabel() {
    return this.xAxisLabel;
  }

  public void setXAxisLabel(final String xAxisLabel) {
    this.xAxisLabel = xAxisLabel;
  }

  public String getYAxisLabel() {
    return this.yAxisLabel;
  }

  public void setYAxisLabel(final String yAxisLabel) {
    this.yAxisLabel = yAxisLabel;
  }

  public FieldReference getBoundField() {
    return this.boundField;
  }

  public void setBoundField(final FieldReference boundField) {
    // Unlike the category field, the bound field cannot be set to null here; it is null only until
    // this setter is first called.
    Preconditions.checkNotNull(boundField, "boundField cannot be null");
    this.boundField = boundField;
  }

  public FieldReference getCategoryField() {
    return this.categoryField;
  }

  public void setCategoryField(final FieldReference categoryField) {
    // Null is accepted; getFields drops it from the result.
    this.categoryField = categoryField;
  }

  public Double getYAxisStart() {
    return this.yAxisStart;
  }

  public void setYAxisStart(final Double yAxisStart) {
    this.yAxisStart = yAxisStart;
  }

  public Double getYAxisEnd() {
    return this.yAxisEnd;
  }

  public void setYAxisEnd(final Double yAxisEnd) {
    this.yAxisEnd = yAxisEnd;
  }

  public Double getYAxisInterval() {
    return this.yAxisInterval;
  }

  public void setYAxisInterval(final Double yAxisInterval) {
    if (yAxisInterval != null) {
      // Zero passes and only negatives throw IllegalArgumentException, e.g. -0.5; NaN also throws
      // because NaN >= 0 is false.
      Preconditions.checkArgument(yAxisInterval >= 0, "yAxisInterval cannot be less than zero");
    }
    this.yAxisInterval = yAxisInterval;
  }

  public Integer getNumberOfBins() {
    return this.numberOfBins;
  }

  public void setNumberOfBins(final Integer numberOfBins) {
    if (numberOfBins != null) {
      // Zero is allowed; -1 throws IllegalArgumentException.
      Preconditions.checkArgument(numberOfBins >= 0, "numberOfBins cannot be less than zero");
    }
    this.numberOfBins = numberOfBins;
  }

  public Double getBinsInterval() {
    return this.binsInterval;
  }

  public void setBinsInterval(final Double binsInterval) {
    if (binsInterval != null) {
      Preconditions.checkArgument(binsInterval >= 0, "binsInterval cannot be less than zero");
    }
    this.binsInterval = binsInterval;
  }

  public Double getBinsStartValue() {
    return this.binsStartValue;
  }

  public void setBinsStartValue(final Double binsStartValue) {
    this.binsStartValue = binsStartValue;
  }

  @Override
  public List<? extends FieldReference> getFields() {
    // The LinkedHashSet keeps the inherited fields first in their order and drops repeats, so a
    // bound field the superclass already lists appears once.
    final LinkedHashSet<FieldReference> fields = Sets.newLinkedHashSet(super.getFields());
    fields.add(this.boundField);
    fields.add(this.categoryField);
    // Either own field may be null, and ImmutableList.copyOf throws NullPointerException on null
    // elements, so null is removed first. Example: super gives [A, B], boundField B, categoryField
    // null, so the set holds {A, B, null} and the result is [A, B].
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
    final HistogramWidget other = (HistogramWidget) obj;
    // Every setting takes part, and hashCode below uses the same values, so widgets that compare
    // equal also hash alike.
    return super.equals(obj)
        && Objects.equal(this.xAxisLabel, other.xAxisLabel)
        && Objects.equal(this.yAxisLabel, other.yAxisLabel)
        && Objects.equal(this.boundField, other.boundField)
        && Objects.equal(this.categoryField, other.categoryField)
        && Objects.equal(this.yAxisStart, other.yAxisStart)
        && Objects.equal(this.yAxisEnd, other.yAxisEnd)
        && Objects.equal(this.yAxisInterval, other.yAxisInterval)
        && Objects.equal(this.numberOfBins, other.numberOfBins)
        && Objects.equal(this.binsInterval, other.binsInterval)
        && Objects.equal(this.binsStartValue, other.binsStartValue);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(super.hashCode(), this.xAxisLabel, this.yAxisLabel, this.boundField,
        this.categoryField, this.yAxisStart, this.yAxisEnd, this.yAxisInterval, this.numberOfBins,
        this.binsInterval, this.binsStartValue);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("xAxisLabel", this.xAxisLabel)
        .add("yAxisLabel", this.yAxisLabel)
        .add("boundField", this.boundField)
        .add("categoryField", this.categoryField)
        .add("yAxisStart", this.yAxisStart)
        .add("yAxisEnd", this.yAxisEnd)
        .add("yAxisInterval", this.yAxisInterval)
        .add("numberOfBins", this.numberOfBins)
        .add("binsInterval", this.binsInterval)
        .add("binsStartValue", this.binsStartValue)
        .addValue(super.toString())
        .toString();
  }

}
