/*
 * Layout contract: a type string, a writer, and conversion of rectangles between relative and
 * absolute coordinates.
 */
package com.beldetia.ijc.form.api;

import com.beldetia.ijc.form.spi.FormLayoutWriter;

import java.awt.Rectangle;

public interface FormLayout {

  String getType();

  FormLayoutWriter getWriter();

  Rectangle toAbsolute(Rectangle relative);

  Rectangle fromAbsolute(Rectangle absolute);

}
