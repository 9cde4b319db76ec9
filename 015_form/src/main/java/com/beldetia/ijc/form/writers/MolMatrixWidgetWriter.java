/*
 * Writes a mol-matrix widget's settings: cell height, column count and dataset type, then the
 * common properties. Three lists follow: the extra field ids as string elements, the extra field
 * renderers, and the structure renderer inside structureSettings.
 */
package com.beldetia.ijc.form.writers;

import com.beldetia.ijc.commons.datarequest.api.FieldReference;
import com.beldetia.ijc.form.api.AbstractWidget;
import com.beldetia.ijc.form.api.MolMatrixWidget;
import com.beldetia.ijc.form.api.renderers.Renderer;
import com.jamesmurty.utils.XMLBuilder;

final class MolMatrixWidgetWriter extends AbstractWidgetWriter {

    MolMatrixWidgetWriter(XMLBuilder b) {
        super(b);
    }

    @Override
    void writeSettings(AbstractWidget widget) {
        MolMatrixWidget molMatrixWidget = (MolMatrixWidget) widget;
        b = b.e("settings");
        // molmatrix settings
        b = b
            .e("molmatrixsettings")
                .a("cellHeight", toS(molMatrixWidget.getCellHeight()))
                .a("columnsCount", toS(molMatrixWidget.getColumnsCount()))
                .a("foregroundDatasetType", toS(molMatrixWidget.getDatasetType()));

        writeCommonProperties(widget);

        // extra fields
        b = b.e("extraFieldIds");
        // Only each extra field's field id is kept; entity ids are not written for these fields.
        for (FieldReference extraField : molMatrixWidget.getExtraFields()) {
            b = b
                    .e("string")
                        .t(extraField.getFieldId())
                    .up();
        }
        b = b.up();

        // extra fields renderers
        b = b.e("extraFieldsRenderers");
        // Each renderer element goes directly under extraFieldsRenderers, in list order, with no
        // renderer wrapper element around it.
        for (Renderer extraFieldRenderer : molMatrixWidget.getExtraFieldsRenderers()) {
            writeRenderer(extraFieldRenderer);
        }
        b = b.up();

        // structure settings
        b = b.e("structureSettings");
        // The structure renderer must be non-null, since writeRenderer reads its type id.
        writeRenderer(molMatrixWidget.getRenderer());
        b = b.up();

        // Closes molmatrixsettings and settings.
        b = b.up(2);
    }
}
