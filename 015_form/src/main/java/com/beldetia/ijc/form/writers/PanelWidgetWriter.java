/*
 * Writes a panel widget. Its settings carry the title, common properties, background color and
 * title font. After the settings, a groups/group/widgets structure lists every child widget, each
 * written by the writer for its own type.
 */
package com.beldetia.ijc.form.writers;

import com.beldetia.ijc.form.api.AbstractWidget;
import com.beldetia.ijc.form.api.PanelWidget;
import com.jamesmurty.utils.XMLBuilder;

final class PanelWidgetWriter extends AbstractWidgetWriter {

    PanelWidgetWriter(XMLBuilder b) {
        super(b);
    }

    @Override
    void writeSettings(AbstractWidget widget) {
        PanelWidget panelWidget = (PanelWidget) widget;
        b = b.e("settings");
        // panel settings
        b = b
            .e("panelSettings")
                .a("title", panelWidget.getTitle());

        // other parameters
        writeCommonProperties(widget);
        colorE("backgroundColor", panelWidget.getBackgroundColor());
        fontE("titleFont", panelWidget.getTitleFont());

        b = b.up(2);
    }

    @Override
    void writeAfterSettings(AbstractWidget widget) {
        PanelWidget panelWidget = (PanelWidget) widget;
        b = b.e("groups");
        b = b.e("group");
        aNull("groupName", panelWidget.getTitle());
        aDefault("borderSize", panelWidget.getPanelBorderSize(), 5);
        aDefault("borderSpacing", panelWidget.isBorderSpacing(), true);
        aNull("backgroundColor", panelWidget.getBackgroundColor());

        // widgets on panel
        b = b.e("widgets");
        // Each child gets a writer chosen by its own type, working on the widgets element, so
        // nested panels recurse through this same method.
        for (AbstractWidget innerWidget : panelWidget.getWidgets()) {
            AbstractWidgetWriter widgetWriter = AbstractWidgetWriter.getWriter(innerWidget, b);
            widgetWriter.write(innerWidget);
        }
        // Climbs out of widgets, group and groups.
        b = b.up(3);
    }

}
