/*
 * Writes a web browser renderer as one element named by its type id, with an always-written
 * autoScale attribute and its font, then returns the builder to the parent element.
 */
package com.beldetia.ijc.form.writers;

import com.beldetia.ijc.form.api.renderers.Renderer;
import com.beldetia.ijc.form.api.renderers.WebBrowserRenderer;
import com.jamesmurty.utils.XMLBuilder;

final class WebBrowserRendererWriter extends RendererWriter {

    WebBrowserRendererWriter(final XMLBuilder b) {
        super(b);
    }

    @Override
    XMLBuilder write(final Renderer renderer) {

        final WebBrowserRenderer r = (WebBrowserRenderer) renderer;
        b = b.e(renderer.getTypeId()).a("autoScale", toS(r.isAutoScale()));
        fontE(r.getFont());
        b = b.up();
        return b;
    }
}
