/*
 * A non-container single-field widget with the checkbox type id and no state of its own.
 */
package com.beldetia.ijc.form.api;

public final class CheckBoxWidget extends AbstractSingleFieldWidget {

    public CheckBoxWidget() {
        super(WidgetTypeId.CHECKBOX_WIDGET.getTypeId());
    }
}
