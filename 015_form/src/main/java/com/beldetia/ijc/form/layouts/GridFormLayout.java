/*
 * Converts widget rectangles between grid units and pixels for a form of fixed width. The form
 * width is split into columnsCount equal, possibly fractional, columns, and each row is rowHeight
 * pixels tall. toAbsolute multiplies grid cells out to pixels, and fromAbsolute divides pixels
 * back into cells through toGrid. Instances hold only final fields and compare by all three of
 * them, and getType and getWriter link the layout to its "grid" identifier and its writer.
 */
package com.beldetia.ijc.form.layouts;

import com.beldetia.ijc.form.api.FormLayout;
import com.beldetia.ijc.form.spi.FormLayoutWriter;
import com.beldetia.ijc.form.writers.GridFormLayoutWriter;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.awt.Rectangle;

public final class GridFormLayout implements FormLayout {

  public static final int DEFAULT_GRID_ROW_HEIGHT = 30;

  public static final int DEFAULT_GRID_COLUMNS_COUNT = 12;

  public static final String LAYOUT_TYPE = "grid";

  private final int rowHeight;

  private final int columnsCount;

  private final int formWidth;


  public GridFormLayout(final int formWidth) {
    this(formWidth, DEFAULT_GRID_ROW_HEIGHT, DEFAULT_GRID_COLUMNS_COUNT);
  }


  public GridFormLayout(final int formWidth, final int rowHeight, final int columnsCount) {
    super();
    this.formWidth = formWidth;
    this.rowHeight = rowHeight;
    this.columnsCount = columnsCount;
  }

  public int getRowHeight() {
    return rowHeight;
  }

  public int getColumnsCount() {
    return columnsCount;
  }


  public int getFormWidth() {
    return formWidth;
  }

  @Override
  public Rectangle toAbsolute(final Rectangle widgetRectangle) {

    // Cell width stays a double so that rounding happens once per coordinate. For example,
    // formWidth 1000 with 12 columns gives a cell of 83.33 px, so x = 3 becomes round(250.0) = 250
    // and width 5 becomes round(416.67) = 417.
    final double cellWidth = (1.0 * formWidth) / columnsCount;
    final int cellHeight = rowHeight;

    final int x = (int) Math.round(widgetRectangle.x * cellWidth);
    // Rows are whole pixels, so the vertical values need no rounding.
    final int y = widgetRectangle.y * cellHeight;
    final int width = (int) Math.round(widgetRectangle.width * cellWidth);
    final int height = widgetRectangle.height * cellHeight;

    return new Rectangle(x, y, width, height);
  }


  @Override
  public Rectangle fromAbsolute(final Rectangle widgetRectangle) {
    return toGrid(widgetRectangle);
  }

  private Rectangle toGrid(final Rectangle widgetRectangle) {

    final double cellWidth = (1.0 * formWidth) / columnsCount;
    final int cellHeight = rowHeight;

    // x rounds to the nearest column, but y uses integer division and truncates. With rows of 30
    // px, y = 59 gives row 1, not 2.
    final int x = (int) Math.round(widgetRectangle.x / cellWidth);
    final int y = widgetRectangle.y / cellHeight;
    // Width and height are clamped to at least one cell. A 20 px wide widget in 83.33 px columns
    // gives round(0.24) = 0, which becomes 1.
    final int width = Math.max((int) Math.round(widgetRectangle.width / cellWidth), 1);
    final int height = Math.max(widgetRectangle.height / cellHeight, 1);

    return new Rectangle(x, y, width, height);
  }


  @Override
  public String getType() {
    return LAYOUT_TYPE;
  }

  @Override
  public FormLayoutWriter getWriter() {
    return new GridFormLayoutWriter();
  }


  @Override
  public boolean equals(final Object obj) {

    if (obj == null) {
      return false;
    }
    if (this.getClass() != obj.getClass()) {
      return false;
    }

    final GridFormLayout other = (GridFormLayout) obj;

    return Objects.equal(rowHeight, other.rowHeight) && Objects.equal(columnsCount, other.columnsCount)
        && Objects.equal(formWidth, other.formWidth);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(rowHeight, columnsCount, formWidth);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this).add("rows", rowHeight).add("columns", columnsCount).add("formWidth",
        formWidth).toString();
  }

}
