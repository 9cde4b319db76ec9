/*
 * Turns a sheet widget's XML element into a SheetWidget. Common widget properties are read first,
 * then the row header width, then one SheetRow for each usable row settings element. Each row
 * binds a field, whose entity is resolved through the widget element, and carries an optional
 * tooltip, a renderer, a title and a height.
 */
package com.beldetia.ijc.form.readers;

import com.beldetia.ijc.commons.datarequest.api.FieldReference;
import com.beldetia.ijc.form.api.AbstractWidget;
import com.beldetia.ijc.form.api.SheetRow;
import com.beldetia.ijc.form.api.SheetWidget;
import com.beldetia.ijc.form.api.Tooltip;
import com.google.common.collect.Lists;

import java.util.List;

import org.dom4j.Element;

final class SheetWidgetReader extends AbstractWidgetReader {
    private static final int MIN_ROW_HEADER_WIDTH = 15;

    @Override
    AbstractWidget read(Element widgetEl, int formVersion) {
        SheetWidget widget = new SheetWidget();

        // settings
        Element settingsEl = IjcReaderUtils.getSettingsElement(widgetEl);

        readCommonProperties(widget, widgetEl, settingsEl, formVersion);

        // A width below 15, including an absent or zero value, is replaced by 75; for example 10
        // becomes 75 while 15 is kept.
        int rowHeaderWidth = IjcReaderUtils.pi(settingsEl, "rowHeaderWidth");
        if (rowHeaderWidth < MIN_ROW_HEADER_WIDTH) {
            rowHeaderWidth = 75;
        }
        widget.setRowHeaderWidth(rowHeaderWidth);

        List<Element> rowsEls = settingsEl.element("rows").elements("wbsheetrowsettings");

        List<SheetRow> rows = Lists.newArrayList();

        // A row is dropped when it has no fieldId, when no entity is found for that field, or when
        // visible is false. A missing visible attribute counts as visible.
        for (Element rowSettingsEl : rowsEls) {
            String fieldId = rowSettingsEl.attributeValue("fieldId");
            if (fieldId == null) {
                continue;
            }

            String entityId = IjcReaderUtils.getEntityId(widgetEl, fieldId);
            if (entityId == null) {
                continue;
            }

            // visible
            boolean visible = IjcReaderUtils.pb(rowSettingsEl, "visible", true);
            if (!visible) {
                continue;
            }

            SheetRow rowSettings = new SheetRow();
            rowSettings.setField(new FieldReference(entityId, fieldId));
            Tooltip tooltip = IjcReaderUtils.readTooltip(rowSettingsEl);
            if (tooltip != null) {
                rowSettings.setTooltip(IjcReaderUtils.readTooltip(rowSettingsEl));
            }
            rowSettings.setRenderer(RendererReader.doReadFromParent(rowSettingsEl));

            rowSettings.setTitle(rowSettingsEl.attributeValue("title"));
            // An absent height becomes 0.
            rowSettings.setRowHeight(IjcReaderUtils.pi(rowSettingsEl, "height", 0));

            rows.add(rowSettings);
        }
        widget.addRows(rows);


        return widget;
    }
}
