/*
 * A view that holds exactly one table widget, given to the constructor or replaced through the
 * setter, with null rejected both times. Loading a null or empty string yields a grid around a new
 * TableWidget; any other string goes to View.load and the result is cast, while saving goes
 * through the default ViewPersister. getWidgets exposes the single table widget as a one-element
 * immutable list, so generic view code sees it like any other widget.
 */
package com.beldetia.ijc.form.api;

import com.beldetia.ijc.form.spi.ViewPersister;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.List;

/**
 * Grid is a {@link View} implementation that holds a single {@link TableWidget}.
 * 
 * @see Form
 * @see TableWidget
 */
public final class Grid extends View {

  private TableWidget tableWidget;

  public Grid(final TableWidget tableWidget) {
    super(1);

    Preconditions.checkNotNull(tableWidget, "Widget cannot be null");

    this.tableWidget = tableWidget;
  }

  public static Grid load(final String view) throws IOException {
    if (Strings.isNullOrEmpty(view)) {
      return new Grid(new TableWidget());
    }
    // The cast throws ClassCastException if the string describes another kind of view, such as a
    // Form.
    return (Grid) View.load(view);
  }

  @Override
  public String save() throws IOException {
    return ViewPersister.getDefault().save(this);
  }

  public TableWidget getTableWidget() {
    return this.tableWidget;
  }

  @Override
  public List<? extends AbstractWidget> getWidgets() {
    // ImmutableList.of would throw on null, but tableWidget is never null because both the
    // constructor and the setter check it.
    return ImmutableList.of(getTableWidget());
  }

  public void setTableWidget(final TableWidget tableWidget) {
    Preconditions.checkNotNull(tableWidget, "Widget cannot be null");
    this.tableWidget = tableWidget;
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }

    final Grid other = (Grid) obj;
    // Compares the superclass state, then the table widget; hashCode uses the same values, so
    // equal grids hash alike.
    return super.equals(obj)
        && Objects.equal(this.tableWidget, other.tableWidget);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(super.hashCode(), this.tableWidget);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("tableWidget", this.tableWidget)
        .addValue(super.toString())
        .toString();
  }
}
