/*
 * Writes a box plot widget's settings as a simple-bean element carrying dataset types, row limit,
 * category axis label and version. The common properties, the category and value fields and a
 * valueAxisSettings element follow inside it.
 */
package com.beldetia.ijc.form.writers;

import com.beldetia.ijc.form.api.AbstractWidget;
import com.beldetia.ijc.form.api.BoxPlotWidget;
import com.jamesmurty.utils.XMLBuilder;

final class BoxPlotWidgetWriter extends AbstractWidgetWriter {

    BoxPlotWidgetWriter(XMLBuilder b) {
        super(b);
    }

    @Override
    void writeSettings(AbstractWidget widget) {
        BoxPlotWidget w = (BoxPlotWidget) widget;
        b = b.e("settings");
        // The dataset types are written with name(), so the stored text is the enum constant's
        // declared name.
        b = b
                .e("simple-bean")
                .a("beanClassName", "com.im.ijc.widgets.chart.boxplot.BoxPlotSettings")
                .a("backgroundDatasetType", w.getBackgroundDatasetType().name())
                .a("foregroundDatasetType", w.getForegroundDatasetType().name())
                .a("maximumRowsLimit", toS(w.getMaximumRowsLimit()))
                .a("categoryAxisLabel", w.getCategoryAxisLabel())
                .a("version", toS(WIDGET_SETTINGS_CURRENT_VERSION));
        writeCommonProperties(widget);
        fieldE("categoryField", w.getCategoryField());
        fieldE("valueField", w.getValueField());
        b = b.e("valueAxisSettings")
                .a("label", w.getValueAxisLabel());
        // Start, end and tick unit are converted with toS and passed to aNull.
        aNull("start", toS(w.getValueAxisStart()));
        aNull("end", toS(w.getValueAxisEnd()));
        aNull("tickUnit", toS(w.getValueAxisInterval()));
        // up(3) climbs out of valueAxisSettings, simple-bean and settings, leaving b on
        // designerHandle as write expects.
        b = b.up(3);
    }

}
