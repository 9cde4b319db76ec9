/*
 * Writes a histogram widget's settings element. Inside it, a histogramSettings element holds the
 * dataset types, row limit, axis labels and a fixed version, plus axis and bin attributes that
 * appear only when set. The common widget properties and the bound and category field elements
 * follow.
 */
package com.beldetia.ijc.form.writers;

import com.beldetia.ijc.form.api.AbstractWidget;
import com.beldetia.ijc.form.api.HistogramWidget;
import com.jamesmurty.utils.XMLBuilder;

final class HistogramWidgetWriter extends AbstractWidgetWriter {

    HistogramWidgetWriter(XMLBuilder b) {
        super(b);
    }

    @Override
    void writeSettings(AbstractWidget widget) {
        HistogramWidget chartWidget = (HistogramWidget) widget;
        b = b.e("settings");
        // histogram settings
        b = b
                .e("histogramSettings")
                    .a("backgroundDatasetType", chartWidget.getBackgroundDatasetType().name())
                    .a("foregroundDatasetType", chartWidget.getForegroundDatasetType().name())
                    .a("maximumRowsLimit", toS(chartWidget.getMaximumRowsLimit()))
                    .a("XAxisLabel", chartWidget.getXAxisLabel())
                    .a("YAxisLabel", chartWidget.getYAxisLabel())
                    .a("version", toS(1));
        // Every value passes through toS first, so the Object overload of aNull is the one used,
        // and an attribute is left out only when toS yields null; for example, a null Y axis start
        // writes no YAxisStart attribute.
        aNull("YAxisStart", toS(chartWidget.getYAxisStart()));
        aNull("YAxisEnd", toS(chartWidget.getYAxisEnd()));
        aNull("YTickUnit", toS(chartWidget.getYAxisInterval()));
        aNull("numberOfBins", toS(chartWidget.getNumberOfBins()));
        aNull("startValue", toS(chartWidget.getBinsStartValue()));
        aNull("step", toS(chartWidget.getBinsInterval()));

        writeCommonProperties(widget);
        // A null bound or category field writes no element at all.
        fieldE("boundField", chartWidget.getBoundField());
        fieldE("categoryField", chartWidget.getCategoryField());
        // Leaves the two elements opened above, histogramSettings and settings.
        b = b.up(2);
    }
}
