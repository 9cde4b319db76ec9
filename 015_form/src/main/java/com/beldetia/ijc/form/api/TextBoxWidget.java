/*
 * Single-field widget with a renderer, registered under TEXT_FIELD_WIDGET type.
 */
package com.beldetia.ijc.form.api;

public final class TextBoxWidget extends AbstractSingleFieldWidgetWithRenderer {

    public TextBoxWidget() {
        super(WidgetTypeId.TEXT_FIELD_WIDGET.getTypeId());
    }

}
