/*
 * Lets callers obtain the widgets held by a view or other container.
 */
package com.beldetia.ijc.form.api;

import java.util.Collection;

public interface WidgetContainer {

    Collection<? extends AbstractWidget> getWidgets();

}
