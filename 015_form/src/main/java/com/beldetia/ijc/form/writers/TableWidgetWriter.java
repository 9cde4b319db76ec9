/*
 * Writes a table widget as settings containing wbtablesettings, whose attributes hold the
 * table-wide layout options. Inside it come the common properties, then a columns element with one
 * wbtablecolumnsettings per column, and finally the table-level header colour and font.
 */
package com.beldetia.ijc.form.writers;

import com.beldetia.ijc.form.api.AbstractWidget;
import com.beldetia.ijc.form.api.TableColumn;
import com.beldetia.ijc.form.api.TableWidget;
import com.jamesmurty.utils.XMLBuilder;

final class TableWidgetWriter extends AbstractWidgetWriter {

    TableWidgetWriter(final XMLBuilder b) {
        super(b);
    }

    @Override
    void writeSettings(final AbstractWidget widget) {
        final TableWidget tableWidget = (TableWidget) widget;

        b = b.e("settings");
        // getDatasetType().name() is called directly, so the dataset type must be non-null.
        b = b.e("wbtablesettings").a("autoRowHeight", toS(tableWidget.isAutoRowHeight()))
                .a("fitToScreen", toS(tableWidget.isFitToScreen()))
                .a("foregroundDatasetType", tableWidget.getDatasetType().name())
                .a("headerAlignment", toS(tableWidget.getHeaderAlignment()))
                .a("headerRows", toS(tableWidget.getHeaderRows()))
                .a("rowHeight", toS(tableWidget.getRowHeight()))
                .a("showTableHeader", toS(tableWidget.isShowTableHeader()))
                .a("showVerticalLines", toS(tableWidget.isShowVerticalLines()))
                .a("version", toS(1));
        aNull("fixedColumnCount", tableWidget.getFixedColumnCount());
        aNull("hideEmptyColumns", tableWidget.isHideEmptyColumns());
        writeCommonProperties(widget);
        b = b.e("columns");
        for (TableColumn cSettings : tableWidget.getColumns()) {
            // Each column needs a non-null field for its field id. The per-column headerFont and
            // headerBackgroundColor written here are separate from the table-wide ones written
            // after the loop.
            b = b.e("wbtablecolumnsettings").a("columnWidth", toS(cSettings.getColumnWidth()))
                    .a("fieldId", cSettings.getField().getFieldId())
                    .a("headerAlignment", toS(cSettings.getHeaderAlignment()));
            aNull("headerTitle", cSettings.getHeaderTitle());
            tooltipE(cSettings.getTooltip());
            fontE("headerFont", cSettings.getHeaderFont());
            colorE("headerBackgroundColor", cSettings.getHeaderBackgroundColor());
            writeSurroundedRenderer(cSettings.getRenderer());
            b = b.up();
        }
        b = b.up();

        // Written after columns is closed, so these land on wbtablesettings rather than on a
        // column; up(2) then closes wbtablesettings and settings.
        colorE("headerBackgroundColor", tableWidget.getHeaderBackgroundColor());
        fontE("headerFont", tableWidget.getHeaderFont());
        b = b.up(2);
    }
}
