/*
 * Reads a tree table widget. After the common properties and the group column width, value columns
 * come from columns and group columns from groupColumns. Both lists are outlineColumnSettings
 * elements parsed by readColumn, and order within each list follows the document.
 */
package com.beldetia.ijc.form.readers;

import com.beldetia.ijc.commons.datarequest.api.FieldReference;
import com.beldetia.ijc.form.api.AbstractWidget;
import com.beldetia.ijc.form.api.Tooltip;
import com.beldetia.ijc.form.api.TreeTableColumn;
import com.beldetia.ijc.form.api.TreeTableWidget;
import com.beldetia.ijc.form.api.renderers.Renderer;
import com.google.common.base.Preconditions;

import java.util.List;

import org.dom4j.Element;

final class TreeTableWidgetReader extends AbstractWidgetReader {

    @Override
    AbstractWidget read(Element widgetEl, int formVersion) {
        TreeTableWidget widget = new TreeTableWidget();

        // settings
        Element settingsEl = IjcReaderUtils.getSettingsElement(widgetEl);
        readCommonProperties(widget, widgetEl, settingsEl, formVersion);
        // treeColumnWidth is read without a fallback value and stored as the group column width.
        widget.setGroupColumnWidth(IjcReaderUtils.pi(settingsEl, "treeColumnWidth"));

        // settings=>columns
        List<Element> columnEls = settingsEl.element("columns")
                                            .elements("outlineColumnSettings");
        for (Element colSettingsEl : columnEls) {
            if (colSettingsEl != null) {
                widget.addValueColumn(readColumn(colSettingsEl));
            }
        }

        // settings=>groupColumns
        columnEls = settingsEl.element("groupColumns").elements("outlineColumnSettings");
        for (Element colSettingsEl : columnEls) {
            if (colSettingsEl != null) {
                widget.addGroupColumn(readColumn(colSettingsEl));
            }
        }
        return widget;
    }

    /**
     * Builds one TreeTableColumn for either column list. Width falls back to 60 and visible to
     * true. The tooltip and renderer are set only when present, so otherwise the column keeps its
     * defaults.
     */
    private TreeTableColumn readColumn(Element colSettingsEl) {
        Preconditions.checkNotNull(colSettingsEl, "outlineColumnSettings element cannot be null");

        TreeTableColumn colSettings = new TreeTableColumn();
        colSettings.setWidth(IjcReaderUtils.pi(colSettingsEl, "width", 60));
        colSettings.setTitle(IjcReaderUtils.ps(colSettingsEl, "title"));
        colSettings.setAggregateFunction(IjcReaderUtils.ps(colSettingsEl, "aggregateFunction"));

        // The field comes from a nested field element rather than a fieldId attribute, and it may
        // be null when readFieldOrNull finds none.
        FieldReference field = IjcReaderUtils.readFieldOrNull(colSettingsEl.element("field"));
        colSettings.setField(field);

        // Unlike the table reader, a column with visible false is kept and only flagged.
        colSettings.setVisible(IjcReaderUtils.pb(colSettingsEl, "visible", true));

        Tooltip tooltip = IjcReaderUtils.readTooltip(colSettingsEl);
        if (tooltip != null) {
            colSettings.setTooltip(IjcReaderUtils.readTooltip(colSettingsEl));
        }

        Renderer renderer = RendererReader.doReadFromParent(colSettingsEl);
        if (renderer != null) {
            colSettings.setRenderer(renderer);
        }

        return colSettings;
    }
}
