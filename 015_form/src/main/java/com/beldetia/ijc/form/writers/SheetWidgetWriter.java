/*
 * Writes a sheet widget as settings, then wbsheetsettings, then a rows element. The rows element
 * holds one wbsheetrowsettings per row, carrying its field id, height, title, tooltip and
 * renderer.
 */
package com.beldetia.ijc.form.writers;

import com.beldetia.ijc.form.api.AbstractWidget;
import com.beldetia.ijc.form.api.SheetRow;
import com.beldetia.ijc.form.api.SheetWidget;
import com.jamesmurty.utils.XMLBuilder;

final class SheetWidgetWriter extends AbstractWidgetWriter {

    SheetWidgetWriter(final XMLBuilder b) {
        super(b);
    }

    @Override
    void writeSettings(final AbstractWidget widget) {
        final SheetWidget sheetWidget = (SheetWidget)widget;

        b = b.e("settings");
        b = b.e("wbsheetsettings").a("rowHeaderWidth", toS(sheetWidget.getRowHeaderWidth()));
        // Runs before rows is opened, so the common properties land on wbsheetsettings.
        writeCommonProperties(widget);
        b = b.e("rows");
        for(SheetRow rs : sheetWidget.getRows()) {
            b = b.e("wbsheetrowsettings").a("fieldId", rs.getField().getFieldId());
            aDefault("height", rs.getRowHeight(), 0);
            aNull("title", rs.getTitle());
            tooltipE(rs.getTooltip());
            writeSurroundedRenderer(rs.getRenderer());
            b = b.up();
        }
        // Closes rows, wbsheetsettings and settings, returning to the caller's position.
        b = b.up(3);
    }
}
