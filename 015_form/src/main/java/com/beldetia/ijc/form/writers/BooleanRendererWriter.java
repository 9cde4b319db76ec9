/*
 * Writes a renderer as an empty element named by the renderer's type id, with no attributes, and
 * returns the builder back on the parent element.
 */
package com.beldetia.ijc.form.writers;

import com.beldetia.ijc.form.api.renderers.Renderer;
import com.jamesmurty.utils.XMLBuilder;

final class BooleanRendererWriter extends RendererWriter {

    BooleanRendererWriter(XMLBuilder b) {
        super(b);
    }

    @Override
    XMLBuilder write(Renderer renderer) {
        b = b.e(renderer.getTypeId())
                .up();
        return b;
    }

}
