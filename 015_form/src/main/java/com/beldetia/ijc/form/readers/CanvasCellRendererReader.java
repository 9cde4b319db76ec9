/*
 * Reads a canvas cell renderer element into a CanvasCellRenderer, copying its config and
 * eventHandler attributes as strings. An absent attribute gives null.
 */
package com.beldetia.ijc.form.readers;

import com.beldetia.ijc.form.api.renderers.CanvasCellRenderer;
import com.beldetia.ijc.form.api.renderers.Renderer;

import org.dom4j.Element;

/**
 * Canvas cell renderer reader.
 *
 */
final class CanvasCellRendererReader extends RendererReader {

  @Override
  Renderer read(final Element rendererEl) {
    final CanvasCellRenderer renderer = new CanvasCellRenderer();
    renderer.setConfig(rendererEl.attributeValue("config"));
    renderer.setEventHandler(rendererEl.attributeValue("eventHandler"));
    return renderer;
  }
}
