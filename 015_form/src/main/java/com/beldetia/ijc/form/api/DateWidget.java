/*
 * A non-container single-field widget with a renderer, using the date pane type id and adding no
 * state.
 */
package com.beldetia.ijc.form.api;

public final class DateWidget extends AbstractSingleFieldWidgetWithRenderer {

    public DateWidget() {
        super(WidgetTypeId.DATE_PANE_WIDGET.getTypeId());
    }
}
