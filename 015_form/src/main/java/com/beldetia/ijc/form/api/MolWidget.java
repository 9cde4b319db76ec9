/*
 * Molecule pane widget: a single-field widget with a renderer, typed MOLECULE_PANE_WIDGET.
 */
package com.beldetia.ijc.form.api;

public final class MolWidget extends AbstractSingleFieldWidgetWithRenderer {

  public MolWidget() {
    super(WidgetTypeId.MOLECULE_PANE_WIDGET.getTypeId());
  }

}
