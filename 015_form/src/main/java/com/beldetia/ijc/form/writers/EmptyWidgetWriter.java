/*
 * Writes settings for widgets that have no dedicated writer: a widgetSettingsWithRenderer element
 * with the common properties. Only when the widget is an AbstractSingleFieldWidgetWithRenderer
 * does it also add that widget's renderer through writeSurroundedRenderer.
 */
package com.beldetia.ijc.form.writers;

import com.beldetia.ijc.form.api.AbstractSingleFieldWidgetWithRenderer;
import com.beldetia.ijc.form.api.AbstractWidget;
import com.beldetia.ijc.form.api.renderers.Renderer;
import com.jamesmurty.utils.XMLBuilder;

final class EmptyWidgetWriter extends AbstractWidgetWriter {

    EmptyWidgetWriter(XMLBuilder b) {
        super(b);
    }

    @Override
    void writeSettings(AbstractWidget widget) {
        b = b.e("settings");
        b = b.e("widgetSettingsWithRenderer");
        writeCommonProperties(widget);
        if (widget instanceof AbstractSingleFieldWidgetWithRenderer) {
            Renderer renderer
                    = ((AbstractSingleFieldWidgetWithRenderer) widget).getRenderer();
            writeSurroundedRenderer(renderer);
        }
        // Climbs out of widgetSettingsWithRenderer and settings, back to designerHandle.
        b = b.up(2);
    }

}
