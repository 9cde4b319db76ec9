package com.beldetia.ijc.form.api;

import com.beldetia.ijc.commons.datarequest.api.FieldReference;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.util.LinkedHashSet;
import java.util.List;

/**
 * Widget to visualise data in a scatter plot.
 *
 */
public final class ScatterPlotWidget extends AbstractChartWidget {

    /**
     * Default value for the maximum rows.
     */
    public static final int DEFAULT_MAXIMUM_ROWS_LIMIT = 10000;
    /**
     * Default value for point size.
     */
    public static final double DEFAULT_POINT_SIZE = 6d;

    /**
     * Type of point size.
     */
    public static enum PointSize {
        /**
         * Fixed size.
         */
        FIXED_SIZE,
        /**
         * Size by field.
         */
        SIZE_BY_FIELD
    }

    /**
     * Type of point coloring.
     */
    public static enum PointColouring {
        /**
         * Without coloring.
         */
        NO_COLOURING,
        /**
         * Colored by category field.
         */
        CATEGORY_FIELD,
        /**
         * Colored by gradient.
         */
        GRADIENT_BY_FIELD;
    }

    /**
     * Boxed Double settings may be null, and their setters accept null. Boolean settings start as
     * false unless initialised below.
     */
    private FieldReference xAxisField;
    private String xAxisLabel;
    private Double xAxisStart;
    private Double xAxisEnd;
    private Double xAxisInterval;
    private boolean xAxisInverted;
    private boolean xAxisLogScale;
    private FieldReference yAxisField;
    private String yAxisLabel;
    private Double yAxisStart;
    private Double yAxisEnd;
    private Double yAxisInterval;
    private boolean yAxisInverted;
    private boolean yAxisLogScale;
    private boolean showTooltip = true;
    private boolean highlightPointsOnMouseOver = true;
    /**
     * Sizing starts as FIXED_SIZE using DEFAULT_POINT_SIZE (6). No colouring is applied until
     * pointColouringType changes.
     */
    private PointSize pointSizeType = PointSize.FIXED_SIZE;
    private double pointSize = DEFAULT_POINT_SIZE;
    private FieldReference pointSizeField;
    private Double pointSizeRangeMinimum;
    private Double pointSizeRangeMaximum;
    private Double pointSizeValueRangeMinimum;
    private Double pointSizeValueRangeMaximum;
    private boolean pointSizeLogScale;
    private boolean pointSizeInverted;
    private PointColouring pointColouringType = PointColouring.NO_COLOURING;
    private FieldReference categoryField;
    private FieldReference gradientField;
    private String gradientColorRangeFrom;
    private String gradientColorRangeTo;
    private Double gradientValueRangeFrom;
    private Double gradientValueRangeTo;
    private boolean gradientLogScale;

    /**
     * Instantiates a scatter plot.
     */
    public ScatterPlotWidget() {
        // A new scatter plot has a row limit of 10000, a thousand times the radar chart default.
        super();
        setMaximumRowsLimit(DEFAULT_MAXIMUM_ROWS_LIMIT);
    }

    /**
     * Retrieves x axis label.
     * @return x axis label
     */
    public String getXAxisLabel() {
        return xAxisLabel;
    }

    /**
     * Sets x axis label.
     * @param xAxisLabel x axis label
     */
    public void setXAxisLabel(String xAxisLabel) {
        this.xAxisLabel = xAxisLabel;
    }

    /**
     * Retrieves x axis field.
     * @return x axis field reference
     */
    public FieldReference getXAxisField() {
        return xAxisField;
    }

    /**
     * Sets x axis field.
     * @param xAxisField x axis field reference
     */
    public void setXAxisField(FieldReference xAxisField) {
        // The x axis field starts as null but cannot be set back to null here.
        Preconditions.checkNotNull(xAxisField, "xAxisField cannot be null");
        this.xAxisField = xAxisField;
    }

    /**
     * Retrieves x axis start.
     * @return x axis start
     */
    public Double getXAxisStart() {
        return xAxisStart;
    }

    /**
     * Sets x axis start.
     * @param xAxisStart x axis start
     */
    public void setXAxisStart(Double xAxisStart) {
        // Stored as given. There is no check against xAxisEnd, and null is accepted.
        this.xAxisStart = xAxisStart;
    }

    /**
     * Retrieves x axis end.
     * @return x axis end
     */
    public Double getXAxisEnd() {
        return xAxisEnd;
    }

    /**
     * Sets x axis end.
     * @param xAxisEnd x axis end
     */
    public void setXAxisEnd(Double xAxisEnd) {
        this.xAxisEnd = xAxisEnd;
    }

    /**
     * Retrieves x axis interval.
     * @return x axis interval
     */
    public Double getXAxisInterval() {
        return xAxisInterval;
    }

    /**
     * Sets x axis interval.
     * @param xAxisInterval x axis interval
     */
    public void setXAxisInterval(Double xAxisInterval) {
        // Null skips the check and is stored. Zero is accepted. Negatives and NaN (NaN >= 0 is
        // false) throw IllegalArgumentException.
        if (xAxisInterval != null) {
            Preconditions.checkArgument(xAxisInterval >= 0d, "xAxisInterval cannot be less than zero");
        }
        this.xAxisInterval = xAxisInterval;
    }

    /**
     * Checks if x axis inverted.
     * @return {code true} if x axis is inverted, {code false} if it is not
     */
    public boolean isXAxisInverted() {
        return xAxisInverted;
    }

    /**
     * Sets if x axis is inverted.
     * @param xAxisInverted {code true} if x axis inverted, {code false} if not
     */
    public void setXAxisInverted(boolean xAxisInverted) {
        this.xAxisInverted = xAxisInverted;
    }

    /**
     * Checks if x axis is logarithmic scale.
     * @return {code true} if x axis is logarithmic scale, {code false} if not
     */
    public boolean isXAxisLogScale() {
        return xAxisLogScale;
    }

    /**
     * Sets if x axis is logarithmic scale.
     * @param xAxisLogScale {code true} if x axis is logarithmic scale, {code false} if not
     */
    public void setXAxisLogScale(boolean xAxisLogScale) {
        this.xAxisLogScale = xAxisLogScale;
    }

    /**
     * Retrieves y axis label.
     * @return y axis label
     */
    public String getYAxisLabel() {
        return yAxisLabel;
    }

    /**
     * Sets y axis label.
     * @param yAxisLabel y axis label
     */
    public void setYAxisLabel(String yAxisLabel) {
        this.yAxisLabel = yAxisLabel;
    }

    /**
     * Retrieves y axis field.
     * @return y axis field reference
     */
    public FieldReference getYAxisField() {
        return yAxisField;
    }

    /**
     * Sets y axis field.
     * @param yAxisField y axis field reference
     */
    public void setYAxisField(FieldReference yAxisField) {
        // The y axis field starts as null but cannot be set back to null here.
        Preconditions.checkNotNull(yAxisField, "yAxisField cannot be null");
        this.yAxisField = yAxisField;
    }

    /**
     * Retrieves y axis start.
     * @return y axis start
     */
    public Double getYAxisStart() {
        return yAxisStart;
    }

    /**
     * Sets y axis start.
     * @param yAxisStart y axis start
     */
    public void setYAxisStart(Double yAxisStart) {
        // Stored as given. There is no check against yAxisEnd, and null is accepted.
        this.yAxisStart = yAxisStart;
    }

    /**
     * Retrieves y axis end.
     * @return y axis end
     */
    public Double getYAxisEnd() {
        return yAxisEnd;
    }

    /**
     * Sets y axis end.
     * @param yAxisEnd y axis end
     */
    public void setYAxisEnd(Double yAxisEnd) {
        this.yAxisEnd = yAxisEnd;
    }

    /**
     * Retrieves y axis interval.
     * @return y axis interval
     */
    public Double getYAxisInterval() {
        return yAxisInterval;
    }

    /**
     * Sets y axis interval.
     * @param yAxisInterval y axis interval
     */
    public void setYAxisInterval(Double yAxisInterval) {
        // Null skips the check and is stored. Zero is accepted. Negatives and NaN throw
        // IllegalArgumentException.
        if (yAxisInterval != null) {
            Preconditions.checkArgument(yAxisInterval >= 0d, "yAxisInterval cannot be less than zero");
        }
        this.yAxisInterval = yAxisInterval;
    }

    /**
     * Checks if y axis inverted.
     * @return {code true} if y axis is inverted, {code false} if it is not
     */
    public boolean isYAxisInverted() {
        return yAxisInverted;
    }

    /**
     * Sets if y axis is inverted.
     * @param yAxisInverted {code true} if y axis inverted, {code false} if not
     */
    public void setYAxisInverted(boolean yAxisInverted) {
        this.yAxisInverted = yAxisInverted;
    }

    /**
     * Checks if y axis is logarithmic scale.
     * @return {code true} if y axis is logarithmic scale, {code false} if not
     */
    public boolean isYAxisLogScale() {
        return yAxisLogScale;
    }

    /**
     * Sets if y axis is logarithmic scale.
     * @param yAxisLogScale {code true} if y axis is logarithmic scale, {code false} if not
     */
    public void setYAxisLogScale(boolean yAxisLogScale) {
        this.yAxisLogScale = yAxisLogScale;
    }

    /**
     * Checks if tooltip is shown on mouseover.
     * @return {code true} if tooltip is shown on mouseover, {code false} if not
     */
    public boolean isShowTooltip() {
        return showTooltip;
    }

    /**
     * Sets if tooltip is shown on mouseover.
     * @param showTooltip {code true} if tooltip is shown on mouseover, {code false} if not
     */
    public void setShowTooltip(boolean showTooltip) {
        this.showTooltip = showTooltip;
    }

    /**
     * Checks if point is highlighted on mouseover.
     * @return {code true} if point is highlighted on mouseover, {code false} if not
     */
    public boolean isHighlightPointsOnMouseOver() {
        return highlightPointsOnMouseOver;
    }

    /**
     * Sets if point is highlighted on mouseover.
     * @param highlightPointsOnMouseOver {code true} if point is highlighted on mouseover, {code false} if not
     */
    public void setHighlightPointsOnMouseOver(boolean highlightPointsOnMouseOver) {
        this.highlightPointsOnMouseOver = highlightPointsOnMouseOver;
    }

    /**
     * Retrieves point size type.
     * @return point size type
     */
    public PointSize getPointSizeType() {
        return pointSizeType;
    }

    /**
     * Sets point size type.
     * @param pointSizeType point size type
     */
    public void setPointSizeType(PointSize pointSizeType) {
        // There is no null check, so a null type is stored. It is independent of pointSizeField;
        // setting one does not change the other.
        this.pointSizeType = pointSizeType;
    }

    /**
     * Retrieves point size.
     * @return point size
     */
    public double getPointSize() {
        return pointSize;
    }

    /**
     * Sets point size.
     * @param pointSize point size
     */
    public void setPointSize(double pointSize) {
        // Zero is accepted here, unlike the radar chart line width. Negatives and NaN throw
        // IllegalArgumentException.
        Preconditions.checkArgument(pointSize >= 0d, "pointSize cannot be less than zero");
        this.pointSize = pointSize;
    }

    /**
     * Retrieves point size field.
     * @return point size field
     */
    public FieldReference getPointSizeField() {
        return pointSizeField;
    }

    /**
     * Sets point size field.
     * @param pointSizeField point size field
     */
    public void setPointSizeField(FieldReference pointSizeField) {
        // Null is accepted and clears the field. getFields drops it in that case.
        this.pointSizeField = pointSizeField;
    }

    /**
     * Retrieves point size range minimum.
     * @return point size range minimum
     */
    public Double getPointSizeRangeMinimum() {
        return pointSizeRangeMinimum;
    }

    /**
     * Sets point size range minimum.
     * @param pointSizeRangeMinimum point size range minimum
     */
    public void setPointSizeRangeMinimum(Double pointSizeRangeMinimum) {
        // Stored as given. There is no ordering check against pointSizeRangeMaximum.
        this.pointSizeRangeMinimum = pointSizeRangeMinimum;
    }

    /**
     * Retrieves point size range maximum.
     * @return point size range maximum
     */
    public Double getPointSizeRangeMaximum() {
        return pointSizeRangeMaximum;
    }

    /**
     * Sets point size range maximum.
     * @param pointSizeRangeMaximum point size range maximum
     */
    public void setPointSizeRangeMaximum(Double pointSizeRangeMaximum) {
        this.pointSizeRangeMaximum = pointSizeRangeMaximum;
    }

    /**
     * Retrieves point size value range minimum.
     * @return point size value range minimum
     */
    public Double getPointSizeValueRangeMinimum() {
        return pointSizeValueRangeMinimum;
    }

    /**
     * Sets point size value range minimum.
     * @param pointSizeValueRangeMinimum point size value range minimum
     */
    public void setPointSizeValueRangeMinimum(Double pointSizeValueRangeMinimum) {
        // Stored as given. There is no ordering check against pointSizeValueRangeMaximum.
        this.pointSizeValueRangeMinimum = pointSizeValueRangeMinimum;
    }

    /**
     * Retrieves point size value range maximum.
     * @return point size value range maximum
     */
    public Double getPointSizeValueRangeMaximum() {
        return pointSizeValueRangeMaximum;
    }

    /**
     * Sets point size value range maximum.
     * @param pointSizeValueRangeMaximum point size value range maximum
     */
    public void setPointSizeValueRangeMaximum(Double pointSizeValueRangeMaximum) {
        this.pointSizeValueRangeMaximum = pointSizeValueRangeMaximum;
    }

    /**
     * Checks if point size is logarithmic scale.
     * @return  {code true} if point size is logarithmic scale, {code false} if not
     */
    public boolean isPointSizeLogScale() {
        return pointSizeLogScale;
    }

    /**
     * Sets if point size is logarithmic scale.
     * @param pointSizeLogScale {code true} if point size is logarithmic scale, {code false} if not
     */
    public void setPointSizeLogScale(boolean pointSizeLogScale) {
        this.pointSizeLogScale = pointSizeLogScale;
    }

    /**
     * Checks if point size is inverted.
     * @return {code true} if point size is inverted, {code false} if not
     */
    public boolean isPointSizeInverted() {
        return pointSizeInverted;
    }

    /**
     * Sets if point size is inverted.
     * @param pointSizeInverted {code true} if point size is inverted, {code false} if not
     */
    public void setPointSizeInverted(boolean pointSizeInverted) {
        this.pointSizeInverted = pointSizeInverted;
    }

    /**
     * Retrieves point colouring type.
     * @return point colouring type
     */
    public PointColouring getPointColouringType() {
        return pointColouringType;
    }

    /**
     * Sets point colouring type.
     * @param pointColouringType point colouring type
     */
    public void setPointColouringType(PointColouring pointColouringType) {
        // There is no null check, and setting a type does not set or clear categoryField or
        // gradientField.
        this.pointColouringType = pointColouringType;
    }

    /**
     * Retrieves category filed for point colouring.
     * @return category field
     */
    public FieldReference getCategoryField() {
        return categoryField;
    }

    /**
     * Sets category filed for point colouring.
     * @param categoryField field reference for category colouring
     */
    public void setCategoryField(FieldReference categoryField) {
        // Null is accepted and clears the field. getFields drops it in that case.
        this.categoryField = categoryField;
    }

    /**
     * Retrieves gradient field for point colouring.
     * @return field reference for point colouring
     */
    public FieldReference getGradientField() {
        return gradientField;
    }

    /**
     * Sets gradient field for point colouring.
     * @param gradientField field reference for point colouring
     */
    public void setGradientField(FieldReference gradientField) {
        // Null is accepted and clears the field. getFields drops it in that case.
        this.gradientField = gradientField;
    }

    /**
     * Retrieves gradient color range from.
     * @return gradient color range from
     */
    public String getGradientColorRangeFrom() {
        return gradientColorRangeFrom;
    }

    /**
     * Sets gradient color range from.
     * @param gradientColorRangeFrom gradient color range from
     */
    public void setGradientColorRangeFrom(String gradientColorRangeFrom) {
        // The colour string is stored without any format check.
        this.gradientColorRangeFrom = gradientColorRangeFrom;
    }

    /**
     * Retrieves gradient color range to.
     * @return gradient color range to
     */
    public String getGradientColorRangeTo() {
        return gradientColorRangeTo;
    }

    /**
     * Sets gradient color range to.
     * @param gradientColorRangeTo gradient color range to
     */
    public void setGradientColorRangeTo(String gradientColorRangeTo) {
        this.gradientColorRangeTo = gradientColorRangeTo;
    }

    /**
     * Retrieves gradient value range from.
     * @return gradient value range from
     */
    public Double getGradientValueRangeFrom() {
        return gradientValueRangeFrom;
    }

    /**
     * Sets gradient value range from.
     * @param gradientValueRangeFrom gradient value range from
     */
    public void setGradientValueRangeFrom(Double gradientValueRangeFrom) {
         if (gradientValueRangeFrom != null)
            Preconditions.checkNotNull(gradientValueRangeFrom, "gradientValueRangeFrom cannot be null");
        this.gradientValueRangeFrom = gradientValueRangeFrom;
    }

    /**
     * Retrieves gradient value range to.
     * @return gradient value range to
     */
    public Double getGradientValueRangeTo() {
        return gradientValueRangeTo;
    }

    /**
     * Sets gradient value range to.
     * @param gradientValueRangeTo gradient value range to
     */
    public void setGradientValueRangeTo(Double gradientValueRangeTo) {
        if (gradientValueRangeTo != null)
            Preconditions.checkNotNull(gradientValueRangeTo, "gradientValueRangeTo cannot be null");
        this.gradientValueRangeTo = gradientValueRangeTo;
    }

    /**
     * Checks if gradient scale is logarithmic.
     * @return {code true} if gradient scale is logarithmic, {code false} if not
     */
    public boolean isGradientLogScale() {
        return gradientLogScale;
    }

    /**
     * Sets if gradient scale is logarithmic.
     * @param gradientLogScale {code true} if gradient scale is logarithmic, {code false} if not
     */
    public void setGradientLogScale(boolean gradientLogScale) {
        this.gradientLogScale = gradientLogScale;
    }

    @Override
    public List<? extends FieldReference> getFields() {
        // Order is base fields, then x, y, point size, category and gradient fields. If the x and
        // y axes share field F, F appears once, at the x position. The size and colour fields are
        // listed whatever pointSizeType and pointColouringType say.
        final LinkedHashSet<FieldReference> fields = Sets.newLinkedHashSet(super.getFields());
        fields.add(xAxisField);
        fields.add(yAxisField);
        fields.add(pointSizeField);
        fields.add(categoryField);
        fields.add(gradientField);
        // Unset references are null. Removing null keeps ImmutableList.copyOf from throwing
        // NullPointerException.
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
        final ScatterPlotWidget other = (ScatterPlotWidget) obj;
        // Every stored property takes part. Boxed doubles compare with Double.equals, so null
        // matches only null.
        return super.equals(obj)
                && Objects.equal(xAxisField, other.xAxisField)
                && Objects.equal(xAxisLabel, other.xAxisLabel)
                && Objects.equal(xAxisStart, other.xAxisStart)
                && Objects.equal(xAxisEnd, other.xAxisEnd)
                && Objects.equal(xAxisInterval, other.xAxisInterval)
                && Objects.equal(xAxisInverted, other.xAxisInverted)
                && Objects.equal(xAxisLogScale, other.xAxisLogScale)
                && Objects.equal(yAxisField, other.yAxisField)
                && Objects.equal(yAxisLabel, other.yAxisLabel)
                && Objects.equal(yAxisStart, other.yAxisStart)
                && Objects.equal(yAxisEnd, other.yAxisEnd)
                && Objects.equal(yAxisInterval, other.yAxisInterval)
                && Objects.equal(yAxisInverted, other.yAxisInverted)
                && Objects.equal(yAxisLogScale, other.yAxisLogScale)
                && Objects.equal(showTooltip, other.showTooltip)
                && Objects.equal(highlightPointsOnMouseOver, other.highlightPointsOnMouseOver)
                && Objects.equal(pointSizeType, other.pointSizeType)
                && Objects.equal(pointSize, other.pointSize)
                && Objects.equal(pointSizeField, other.pointSizeField)
                && Objects.equal(pointSizeRangeMinimum, other.pointSizeRangeMinimum)
                && Objects.equal(pointSizeRangeMaximum, other.pointSizeRangeMaximum)
                && Objects.equal(pointSizeValueRangeMinimum, other.pointSizeValueRangeMinimum)
                && Objects.equal(pointSizeValueRangeMaximum, other.pointSizeValueRangeMaximum)
                && Objects.equal(pointSizeLogScale, other.pointSizeLogScale)
                && Objects.equal(pointSizeInverted, other.pointSizeInverted)
                && Objects.equal(pointColouringType, other.pointColouringType)
                && Objects.equal(categoryField, other.categoryField)
                && Objects.equal(gradientField, other.gradientField)
                && Objects.equal(gradientColorRangeFrom, other.gradientColorRangeFrom)
                && Objects.equal(gradientColorRangeTo, other.gradientColorRangeTo)
                && Objects.equal(gradientValueRangeFrom, other.gradientValueRangeFrom)
                && Objects.equal(gradientValueRangeTo, other.gradientValueRangeTo)
                && Objects.equal(gradientLogScale, other.gradientLogScale);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(
                super.hashCode(),xAxisField,xAxisLabel,xAxisStart,xAxisEnd,xAxisInterval,
                xAxisInverted,xAxisLogScale,yAxisField, yAxisLabel,yAxisLabel, xAxisEnd, xAxisInterval,
                xAxisInverted, xAxisLogScale, yAxisField, yAxisStart,yAxisEnd,yAxisInterval,
                yAxisInverted,yAxisLogScale,showTooltip,highlightPointsOnMouseOver,pointSizeType,
                pointSize,pointSizeField,pointSizeRangeMinimum,pointSizeRangeMaximum,
                pointSizeValueRangeMinimum,pointSizeValueRangeMaximum,pointSizeLogScale,
                pointSizeInverted,pointColouringType,categoryField,gradientField,
                gradientColorRangeFrom,gradientColorRangeTo,gradientValueRangeFrom,
                gradientValueRangeTo,gradientLogScale
        );
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("xAxisField", xAxisField)
                .add("xAxisLabel", xAxisLabel)
                .add("xAxisStart", xAxisStart)
                .add("xAxisEnd", xAxisEnd)
                .add("xAxisInterval", xAxisInterval)
                .add("xAxisInverted", xAxisInverted)
                .add("xAxisLogScale", xAxisLogScale)
                .add("yAxisField", yAxisField)
                .add("yAxisLabel", yAxisLabel)
                .add("yAxisStart", yAxisStart)
                .add("yAxisEnd", yAxisEnd)
                .add("yAxisInterval", yAxisInterval)
                .add("yAxisInverted", yAxisInverted)
                .add("yAxisLogScale", yAxisLogScale)
                .add("showTooltip", showTooltip)
                .add("highlightPointsOnMouseOver", highlightPointsOnMouseOver)
                .add("pointSize", pointSize)
                .add("pointSizeRangeMinimum", pointSizeRangeMinimum)
                .add("pointSizeRangeMaximum", pointSizeRangeMaximum)
                .add("pointSizeValueRangeMinimum", pointSizeValueRangeMinimum)
                .add("pointSizeValueRangeMaximum", pointSizeValueRangeMaximum)
                .add("pointSizeLogScale", pointSizeLogScale)
                .add("pointSizeInverted", pointSizeInverted)
                .add("pointColouringType", pointColouringType)
                .add("categoryField", categoryField)
                .add("gradientValueRangeTo", gradientValueRangeTo)
                .add("gradientLogScale", gradientLogScale).addValue(super.toString()).toString();
    }
}
