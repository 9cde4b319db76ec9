/*
 * Writes a canvas widget's settings as a canvasSettings element with version, config, event
 * handler, script and title attributes, followed by the common properties. up(2) at the end
 * returns b to designerHandle.
 */
package com.beldetia.ijc.form.writers;

import com.beldetia.ijc.form.api.AbstractWidget;
import com.beldetia.ijc.form.api.CanvasWidget;
import com.jamesmurty.utils.XMLBuilder;

final class CanvasWidgetWriter extends AbstractWidgetWriter {

    CanvasWidgetWriter(XMLBuilder b) {
        super(b);
    }

    @Override
    void writeSettings(AbstractWidget widget) {
        CanvasWidget w = (CanvasWidget) widget;
        b = b.e("settings");
        b = b.e("canvasSettings")
                .a("version", toS(WIDGET_SETTINGS_CURRENT_VERSION));
        aNull("config", w.getConfig());
        aNull("eventHandler", w.getEventHandler());
        aNull("script", w.getScript());
        aNull("title", w.getTitle());
        writeCommonProperties(widget);
        b = b.up(2);
    }

}
