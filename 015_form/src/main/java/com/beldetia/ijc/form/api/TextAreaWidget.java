/*
 * Single-field widget with a renderer, registered under TEXT_AREA_WIDGET type.
 */
package com.beldetia.ijc.form.api;

public final class TextAreaWidget extends AbstractSingleFieldWidgetWithRenderer {

    public TextAreaWidget() {
        super(WidgetTypeId.TEXT_AREA_WIDGET.getTypeId());
    }

}
