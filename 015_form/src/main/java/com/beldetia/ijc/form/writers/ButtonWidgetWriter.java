/*
 * Writes a button widget's settings: text, version and script on a buttonSettings element, then
 * the common properties and the font inside it.
 */
package com.beldetia.ijc.form.writers;

import com.beldetia.ijc.form.api.AbstractWidget;
import com.beldetia.ijc.form.api.ButtonWidget;
import com.jamesmurty.utils.XMLBuilder;

final class ButtonWidgetWriter extends AbstractWidgetWriter {

    ButtonWidgetWriter(XMLBuilder b) {
        super(b);
    }

    @Override
    void writeSettings(AbstractWidget widget) {
        ButtonWidget w = (ButtonWidget) widget;
        b = b.e("settings");
        b = b.e("buttonSettings")
                .a("text", w.getText())
                .a("version", toS(WIDGET_SETTINGS_CURRENT_VERSION));
        aNull("script", w.getScript());
        writeCommonProperties(widget);
        fontE(w.getFont());
        // Closes buttonSettings and settings so that b is back on designerHandle.
        b = b.up(2);
    }

}
