/*
 * Writes a tree table as settings containing outlinesettings, with its common properties. After
 * them come a columns element for the value columns and a groupColumns element for the group
 * columns. Both lists share writeColumn, which leaves the builder on the list element it started
 * from.
 */
package com.beldetia.ijc.form.writers;

import com.beldetia.ijc.form.api.AbstractWidget;
import com.beldetia.ijc.form.api.TreeTableColumn;
import com.beldetia.ijc.form.api.TreeTableWidget;
import com.jamesmurty.utils.XMLBuilder;

final class TreeTableWidgetWriter extends AbstractWidgetWriter {

    TreeTableWidgetWriter(final XMLBuilder b) {
        super(b);
    }

    @Override
    void writeSettings(final AbstractWidget widget) {
        final TreeTableWidget treeTableWidget = (TreeTableWidget) widget;

        b = b.e("settings");
        b = b.e("outlinesettings").a("treeColumnWidth", toS(treeTableWidget.getGroupColumnWidth())).a("version", toS(1));
        writeCommonProperties(widget);
        b = b.e("columns");
        for (TreeTableColumn cSettings : treeTableWidget.getValueColumns()) {
            writeColumn(cSettings);
        }
        b = b.up();

        b = b.e("groupColumns");
        for (TreeTableColumn cSettings : treeTableWidget.getGroupColumns()) {
            writeColumn(cSettings);
        }
        b = b.up();
        // With groupColumns already closed, these two levels close outlinesettings and settings.
        b = b.up(2);
    }

    /**
     * Opens outlineColumnSettings and, inside it, a field element, then closes both, so each call
     * is balanced.
     */
    private void writeColumn(final TreeTableColumn cSettings) {
        b = b.e("outlineColumnSettings").a("visible", toS(cSettings.isVisible()));
        aDefault("width", cSettings.getWidth(), 60);
        aNull("title", cSettings.getTitle());
        aNull("aggregateFunction", cSettings.getAggregateFunction());
        b = b.e("field");
        fieldE(cSettings.getField());
        b = b.up();
        tooltipE(cSettings.getTooltip());
        writeSurroundedRenderer(cSettings.getRenderer());
        b = b.up();
    }
}
