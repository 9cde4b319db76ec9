/*
 * Writes a tabbed pane in two steps. writeSettings emits a simple-bean settings element with a
 * fixed bean class name, tab placement, layout and title font. writeAfterSettings emits a groups
 * element with one group per tab, and each group holds that tab's widgets, written by their own
 * writers.
 */
package com.beldetia.ijc.form.writers;

import com.beldetia.ijc.form.api.AbstractWidget;
import com.beldetia.ijc.form.api.PanelWidget;
import com.beldetia.ijc.form.api.TabbedPaneWidget;
import com.jamesmurty.utils.XMLBuilder;

final class TabbedPaneWidgetWriter extends AbstractWidgetWriter {

    TabbedPaneWidgetWriter(final XMLBuilder b) {
        super(b);
    }

    @Override
    void writeSettings(final AbstractWidget widget) {
        b = b.e("settings");
        b = b.e("simple-bean").a("beanClassName", "com.im.ijc.formview.widgets.tabbedpane.WBTabbedPaneSettings");

        TabbedPaneWidget tpWidget = (TabbedPaneWidget) widget;
        aDefault("tabsPlacement", tpWidget.getTabsPlacement(), 1);
        aDefault("tabsLayout", tpWidget.getTabsLayout(), 0);
        fontE("titleFont", tpWidget.getTitleFont());

        writeCommonProperties(widget);
        b = b.up(2);
    }

    @Override
    void writeAfterSettings(final AbstractWidget widget) {
        final TabbedPaneWidget tabbedPaneWidget = (TabbedPaneWidget) widget;

        b = b.e("groups");
        for (PanelWidget panel : tabbedPaneWidget.getTabs()) {
            b = b.e("group");
            aNull("groupName", panel.getTitle());
            aDefault("borderSize", panel.getBorderSize(), 5);
            aDefault("borderSpacing", panel.isBorderSpacing(), true);
            aNull("backgroundColor", panel.getBackgroundColor());
            b = b.e("widgets");
            for (AbstractWidget innerWidget : panel.getWidgets()) {
                // Each inner writer gets the current builder but moves only its own b. This
                // writer's b therefore stays on the widgets element however deep the inner widget
                // nests.
                final AbstractWidgetWriter widgetWriter = AbstractWidgetWriter.getWriter(innerWidget, b);
                widgetWriter.write(innerWidget);
            }
            // Closes widgets and group, so the next tab's group is a sibling under groups.
            b = b.up(2);
        }
        b = b.up();
    }
}
