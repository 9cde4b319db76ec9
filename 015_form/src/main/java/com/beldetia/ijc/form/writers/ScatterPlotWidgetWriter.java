/*
 * Writes a scatter plot widget's settings as a settings element holding one scatterPlotSettings
 * element. Axis, point and tooltip options go on first as attributes. Then writeCommonProperties
 * runs, and after it the axis fields and the size- and colouring-specific child elements are
 * added. The point size type and the point colouring type are each read once and decide both which
 * attributes and which child elements appear, so the two halves stay consistent.
 */
package com.beldetia.ijc.form.writers;

import com.beldetia.ijc.form.api.AbstractWidget;
import com.beldetia.ijc.form.api.ScatterPlotWidget;
import com.jamesmurty.utils.XMLBuilder;

final class ScatterPlotWidgetWriter extends AbstractWidgetWriter {

    ScatterPlotWidgetWriter(final XMLBuilder b) {
        super(b);
    }

    @Override
    void writeSettings(final AbstractWidget widget) {
        final ScatterPlotWidget chartWidget = (ScatterPlotWidget)widget;
        // Descends two levels here; the up(2) at the end climbs back so the caller's builder
        // position is unchanged.
        b = b.e("settings");
        // .name() is called directly on both dataset types, so neither may be null.
        b = b.e("scatterPlotSettings")
            .a("backgroundDatasetType", chartWidget.getBackgroundDatasetType().name())
            .a("foregroundDatasetType", chartWidget.getForegroundDatasetType().name())
            .a("XAxisLabel", chartWidget.getXAxisLabel())
            .a("YAxisLabel", chartWidget.getYAxisLabel())
            ;
        aDefault("maximumRowsLimit", chartWidget.getMaximumRowsLimit(), 10000);

        aNull("XAxisStart", toS(chartWidget.getXAxisStart()));
        aNull("XAxisEnd", toS(chartWidget.getXAxisEnd()));
        aNull("XTickUnit", toS(chartWidget.getXAxisInterval()));
        aDefault("xAxisInverted", chartWidget.isXAxisInverted(), false);
        aDefault("xAxisLogScale", chartWidget.isXAxisLogScale(), false);
        aNull("YAxisStart", toS(chartWidget.getYAxisStart()));
        aNull("YAxisEnd", toS(chartWidget.getYAxisEnd()));
        aNull("YTickUnit", toS(chartWidget.getYAxisInterval()));
        aDefault("yAxisInverted", chartWidget.isYAxisInverted(), false);
        aDefault("yAxisLogScale", chartWidget.isYAxisLogScale(), false);

        aDefault("highlightPointsOnMouseOver", chartWidget.isHighlightPointsOnMouseOver(), true);
        aDefault("showToolTip", chartWidget.isShowTooltip(), true);

        ScatterPlotWidget.PointSize pointSizeType = chartWidget.getPointSizeType();
        // Field-sized points get the two range pairs and the inverted and log-scale flags here,
        // and a pointSizeField element further down. Any other size type gets only the fixed
        // pointSize attribute, passed to aDefault with 6.
        if(pointSizeType == ScatterPlotWidget.PointSize.SIZE_BY_FIELD) {
            aNull("pointSizeRangeMinimum", toS(chartWidget.getPointSizeRangeMinimum()));
            aNull("pointSizeRangeMaximum", toS(chartWidget.getPointSizeRangeMaximum()));
            aNull("pointSizeValueRangeMinimum", chartWidget.getPointSizeValueRangeMinimum());
            aNull("pointSizeValueRangeMaximum", chartWidget.getPointSizeValueRangeMaximum());

            aDefault("pointSizeInverted", chartWidget.isPointSizeInverted(), false);
            aDefault("pointSizeLogScale", chartWidget.isPointSizeLogScale(), false);
        }else{
            aDefault("pointSize", chartWidget.getPointSize(), 6d);
        }

        ScatterPlotWidget.PointColouring pointColouringType = chartWidget.getPointColouringType();
        // Only gradient colouring adds an attribute at this stage; the colouring-specific child
        // elements are chosen again below from the same local.
        if(pointColouringType == ScatterPlotWidget.PointColouring.GRADIENT_BY_FIELD){
            aDefault("gradientLogScale", chartWidget.isGradientLogScale(), false);
        }

        // Version and common properties follow all type-specific attributes, and the field
        // elements come after them.
        b.a("version", toS(1));
        writeCommonProperties(widget);

        fieldE("XField", chartWidget.getXAxisField());
        fieldE("YField", chartWidget.getYAxisField());

        if(pointSizeType == ScatterPlotWidget.PointSize.SIZE_BY_FIELD) {
            fieldE("pointSizeField", chartWidget.getPointSizeField());
        }

        // Category colouring adds one field element. Gradient colouring adds its field, two
        // colours and two value bounds. Any other colouring type adds nothing here.
        if(pointColouringType == ScatterPlotWidget.PointColouring.CATEGORY_FIELD){
            fieldE("categoryField", chartWidget.getCategoryField());
        }else if(pointColouringType == ScatterPlotWidget.PointColouring.GRADIENT_BY_FIELD){
            fieldE("gradientField", chartWidget.getGradientField());

            colorE("gradientRangeFrom", chartWidget.getGradientColorRangeFrom());
            colorE("gradientRangeTo", chartWidget.getGradientColorRangeTo());

            eNull("gradientValueRangeFrom", chartWidget.getGradientValueRangeFrom());
            eNull("gradientValueRangeTo", chartWidget.getGradientValueRangeTo());
        }

        b = b.up(2);
    }
}
