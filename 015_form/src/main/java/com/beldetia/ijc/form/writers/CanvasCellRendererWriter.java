/*
 * Writes a canvas cell renderer as an element named by its type id, with config and event handler
 * attributes set through aNull, then returns the builder on the parent element.
 */
package com.beldetia.ijc.form.writers;

import com.beldetia.ijc.form.api.renderers.CanvasCellRenderer;
import com.beldetia.ijc.form.api.renderers.Renderer;
import com.jamesmurty.utils.XMLBuilder;

final class CanvasCellRendererWriter extends RendererWriter {

    CanvasCellRendererWriter(XMLBuilder b) {
        super(b);
    }

    @Override
    XMLBuilder write(Renderer renderer) {
        CanvasCellRenderer r = (CanvasCellRenderer) renderer;
        b = b.e(r.getTypeId());
        aNull("config", r.getConfig());
        aNull("eventHandler", r.getEventHandler());
        b = b.up();
        return b;
    }

}
