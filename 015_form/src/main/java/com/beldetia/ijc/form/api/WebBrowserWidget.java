/*
 * Single-field widget with a renderer, registered under the web browser type id.
 */
package com.beldetia.ijc.form.api;

public final class WebBrowserWidget extends AbstractSingleFieldWidgetWithRenderer {

    public WebBrowserWidget() {
        super(WidgetTypeId.WEB_BROWSER_WIDGET.getTypeId());
    }

}
