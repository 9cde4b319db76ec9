/*
 * Returns a new BooleanRenderer and ignores the contents of the renderer element.
 */
package com.beldetia.ijc.form.readers;

import com.beldetia.ijc.form.api.renderers.BooleanRenderer;
import com.beldetia.ijc.form.api.renderers.Renderer;

import org.dom4j.Element;

class BooleanRendererReader extends RendererReader {
  @Override
  Renderer read(final Element renderer) {
    return new BooleanRenderer();
  }

}
