package com.beldetia.ijc.form.api;

/**
 * Widget presenting a single field in list form.
 */
public final class ListWidget extends AbstractSingleFieldWidget {

  /**
   * Only fixes the widget type id; everything else is inherited.
   */
  public ListWidget() {
    super(WidgetTypeId.LIST_WIDGET.getTypeId());
  }

}
