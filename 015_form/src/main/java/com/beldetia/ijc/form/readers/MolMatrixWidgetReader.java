/*
 * Builds a MolMatrixWidget from a widget element: common properties, grid sizing and dataset type
 * come from the settings child, and optional extra fields are paired with their renderers by
 * position. Each extra field id is resolved to an entity through the widget's bound fields. The
 * structure renderer is then read from structureSettings through RendererReader's name-based
 * dispatch.
 */
package com.beldetia.ijc.form.readers;

import com.beldetia.ijc.commons.datarequest.api.FieldReference;
import com.beldetia.ijc.form.api.AbstractWidget;
import com.beldetia.ijc.form.api.DatasetType;
import com.beldetia.ijc.form.api.MolMatrixWidget;
import com.beldetia.ijc.form.api.renderers.Renderer;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dom4j.Element;

class MolMatrixWidgetReader extends AbstractWidgetReader {

    private static final Logger LOG = Logger.getLogger(MolMatrixWidgetReader.class.getName());

    @Override
    AbstractWidget read(Element widgetEl, final int formVersion) {
        final MolMatrixWidget widget = new MolMatrixWidget();
        final Element settingsEl = IjcReaderUtils.getSettingsElement(widgetEl);
        readCommonProperties(widget, widgetEl, settingsEl, formVersion);

        // When the attributes are missing, cellHeight falls back to 80 and columnsCount to 4.
        widget.setCellHeight(IjcReaderUtils.pi(settingsEl, "cellHeight", 80));
        widget.setColumnsCount(IjcReaderUtils.pi(settingsEl, "columnsCount", 4));
        widget.setDatasetType(DatasetType.getDatasetType(
                settingsEl.attributeValue("foregroundDatasetType", DatasetType.CURRENT_RESULTS.name())));

        final Element extraFieldsIdsEl = settingsEl.element("extraFieldIds");
        final Element extraFieldsRenderersEl = settingsEl.element("extraFieldsRenderers");

        // Extra fields are read only when both the id list and the renderer list are present; if
        // only one of them is present, both are ignored.
        if (extraFieldsIdsEl != null && extraFieldsRenderersEl != null) {
            final List<Element> stringsEls = extraFieldsIdsEl.elements("string");
            final List<Element> extraFieldRenderersEls = extraFieldsRenderersEl.elements();
            // The ids and renderers are matched by index, so a size mismatch throws
            // IllegalStateException before anything is added.
            Preconditions.checkState(stringsEls.size() == extraFieldRenderersEls.size(),
                    "extra fields ids and its renderers have to have the same length");
            for (int i = 0; i < stringsEls.size(); i++) {
                final String extraFieldId = stringsEls.get(i).getText();
                final String extraEntityId = IjcReaderUtils.getEntityId(widgetEl, extraFieldId);
                // An id with no matching bound field is logged and skipped together with the
                // renderer at the same index, so later pairs stay aligned.
                if (extraEntityId == null) {
                    LOG.log(Level.WARNING, "Cannot find entity for extra field id: {0}", extraFieldId);
                } else {
                    final FieldReference extraField = new FieldReference(extraEntityId, extraFieldId);
                    final Renderer extraFieldRenderer = RendererReader.doRead(extraFieldRenderersEls.get(i));
                    widget.addExtraField(extraField, extraFieldRenderer);
                }
            }
        }

        // structureSettings must exist, or this line throws NullPointerException; doRead yields
        // null for a renderer name it does not know.
        final Element structRendererEl = settingsEl.element("structureSettings").element("structureRenderer");
        widget.setRenderer(RendererReader.doRead(structRendererEl));

        return widget;
    }
}
