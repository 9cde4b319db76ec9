/*
 * Writes a radar chart's settings. A radarChartSettings element holds the dataset types, row
 * limit, line width, tick and fill flags, and a version, followed by the common properties and an
 * optional legend field. The data fields are then written as four parallel lists: field
 * references, display names, maximum values and origin values.
 */
package com.beldetia.ijc.form.writers;

import com.beldetia.ijc.form.api.AbstractWidget;
import com.beldetia.ijc.form.api.RadarChartWidget;
import com.jamesmurty.utils.XMLBuilder;

import java.util.List;

final class RadarChartWidgetWriter extends AbstractWidgetWriter {

    RadarChartWidgetWriter(XMLBuilder b) {
        super(b);
    }

    @Override
    void writeSettings(AbstractWidget widget) {
        RadarChartWidget chartWidget = (RadarChartWidget) widget;
        b = b.e("settings");
        // radar chart settings
        b = b
            .e("radarChartSettings")
                .a("backgroundDatasetType", chartWidget.getBackgroundDatasetType().name())
                .a("foregroundDatasetType", chartWidget.getForegroundDatasetType().name())
                .a("maximumRowsLimit", toS(chartWidget.getMaximumRowsLimit()))
                .a("lineWidth", toS(chartWidget.getLineWidth()))
                .a("axisTickVisible", toS(chartWidget.isShowAxisTicks()))
                .a("webFilled", toS(chartWidget.isFillWeb()))
                .a("version", toS(1));

        // other parameters
        writeCommonProperties(widget);

        fieldE("legendField", chartWidget.getLegendField());

        // The same list is walked four times, so the i-th entry of fields, fieldNames, maxValues
        // and origins all describe the same data field.
        List<? extends RadarChartWidget.DataField> dataFields = chartWidget.getDataFields();
        b = b.e("fields");
        for (RadarChartWidget.DataField dataField : dataFields) {
            // Each field element sits directly under fields with no wrapper, so every data field
            // must carry a non-null field reference.
            fieldE(dataField.getField());
        }
        b = b.up();
        b = b.e("fieldNames");
        for (RadarChartWidget.DataField dataField : dataFields) {
            b = b
                .e("string")
                    .text(dataField.getName())
                .up();
        }
        b = b.up();
        b = b.e("maxValues");
        for (RadarChartWidget.DataField dataField : dataFields) {
            b = b
                    .e("double")
                        .text(getOMValue(dataField.getMaxValue()))
                    .up();
        }
        b = b.up();
        b = b.e("origins");
        for (RadarChartWidget.DataField dataField : dataFields) {
            b = b
                    .e("double")
                        .text(getOMValue(dataField.getOriginValue()))
                     .up();
        }
        b = b.up();

        // Closes radarChartSettings and settings.
        b = b.up(2);
    }

    /**
     * Null becomes NaN, so every data field still gets a double element and the four lists stay
     * the same length. For example, null gives "NaN" and 2.5 gives "2.5".
     */
    private static String getOMValue(final Double value) {
        Double doubleValue = value;
        if (doubleValue == null) {
            doubleValue = Double.NaN;
        }
        return Double.toString(doubleValue);
    }


}
