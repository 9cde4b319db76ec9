/*
 * Turns a table widget element into a TableWidget. It reads the common properties first, then
 * table-level settings such as dataset type, header look, row height and fixed columns. Next it
 * builds one TableColumn for each usable column settings element, and finally it reads the table
 * header font. Columns keep their document order and are added in one batch after the loop.
 */
package com.beldetia.ijc.form.readers;

import com.beldetia.ijc.commons.datarequest.api.FieldReference;
import com.beldetia.ijc.form.api.AbstractWidget;
import com.beldetia.ijc.form.api.DatasetType;
import com.beldetia.ijc.form.api.TableColumn;
import com.beldetia.ijc.form.api.TableWidget;
import com.beldetia.ijc.form.api.Tooltip;
import com.beldetia.ijc.form.api.renderers.Renderer;
import com.google.common.collect.Lists;

import java.util.List;

import org.dom4j.Element;

final class TableWidgetReader extends AbstractWidgetReader {

    @Override
    AbstractWidget read(Element widgetEl, int formVersion) {
        TableWidget widget = new TableWidget();

        // settings
        Element settingsEl = IjcReaderUtils.getSettingsElement(widgetEl);
        readCommonProperties(widget, widgetEl, settingsEl, formVersion);

        widget.setAutoRowHeight(IjcReaderUtils.pb(settingsEl, "autoRowHeight", true));
        widget.setFitToScreen(IjcReaderUtils.pb(settingsEl, "fitToScreen", true));
        // When foregroundDatasetType is absent, the name of CURRENT_RESULTS is passed, so the
        // lookup yields current results by default.
        widget.setDatasetType(DatasetType.getDatasetType(settingsEl.attributeValue("foregroundDatasetType",
                DatasetType.CURRENT_RESULTS.name())));

        widget.setHeaderBackgroundColor(IjcReaderUtils.readColorFromRootEl(settingsEl, "headerBackgroundColor"));
        // Absent header settings fall back to alignment -1 and one header row.
        widget.setHeaderAlignment(IjcReaderUtils.pi(settingsEl, "headerAlignment", -1));
        widget.setHeaderRows(IjcReaderUtils.pi(settingsEl, "headerRows", 1));

        // Passing the widget's own row height as the fallback keeps the TableWidget default when
        // rowHeight is missing.
        widget.setRowHeight(IjcReaderUtils.pi(settingsEl, "rowHeight", widget.getRowHeight()));
        widget.setShowTableHeader(IjcReaderUtils.pb(settingsEl, "showTableHeader", true));
        widget.setShowVerticalLines(IjcReaderUtils.pb(settingsEl, "showVerticalLines", true));

        widget.setFixedColumnCount(IjcReaderUtils.pi(settingsEl, "fixedColumnCount", 0));
        widget.setHideEmptyColumns(IjcReaderUtils.pb(settingsEl, "hideEmptyColumns"));

        List<Element> columnEls = settingsEl.element("columns")
                                            .elements("wbtablecolumnsettings");

        List<TableColumn> columns = Lists.newArrayList();

        // A column is skipped when it has no fieldId, when getEntityId finds no entity for that
        // field, or when visible is false. A missing visible attribute counts as visible, so
        // hidden columns never reach the widget.
        for (Element colSettingsEl : columnEls) {
            String fieldId = colSettingsEl.attributeValue("fieldId");
            if (fieldId == null) {
                continue;
            }

            String entityId = IjcReaderUtils.getEntityId(widgetEl, fieldId);
            if (entityId == null) {
                continue;
            }

            // visible
            boolean visible = IjcReaderUtils.pb(colSettingsEl, "visible", true);
            if (!visible) {
                continue;
            }

            TableColumn colSettings = new TableColumn();
            colSettings.setField(new FieldReference(entityId, fieldId));
            // An absent columnWidth becomes 60, and an absent per-column headerAlignment becomes
            // -1 like the table-level one.
            colSettings.setColumnWidth(IjcReaderUtils.pi(colSettingsEl, "columnWidth", 60));
            colSettings.setHeaderAlignment(IjcReaderUtils.pi(colSettingsEl, "headerAlignment", -1));
            colSettings.setHeaderTitle(IjcReaderUtils.ps(colSettingsEl, "headerTitle"));
            colSettings.setHeaderFont(IjcReaderUtils.readFont(colSettingsEl, "headerFont"));
            colSettings.setHeaderBackgroundColor(IjcReaderUtils.readColorFromRootEl(colSettingsEl,
                    "headerBackgroundColor"));

            // The tooltip and renderer are set only when found; otherwise the column keeps its own
            // defaults.
            Tooltip tooltip = IjcReaderUtils.readTooltip(colSettingsEl);
            if (tooltip != null) {
                colSettings.setTooltip(tooltip);
            }

            Renderer renderer = RendererReader.doReadFromParent(colSettingsEl);
            if (renderer != null) {
                colSettings.setRenderer(renderer);
            }

            columns.add(colSettings);
        }

        widget.addColumns(columns);
        widget.setHeaderFont(IjcReaderUtils.readFont(settingsEl, "headerFont"));
        return widget;
    }
}
