/*
 * Writes a text array renderer as an empty element named by its type id and returns the builder to
 * the parent element.
 */
package com.beldetia.ijc.form.writers;

import com.beldetia.ijc.form.api.renderers.Renderer;
import com.jamesmurty.utils.XMLBuilder;

final class TextArrayRendererWriter extends RendererWriter {

    TextArrayRendererWriter(final XMLBuilder b) {
        super(b);
    }

    @Override
    XMLBuilder write(final Renderer renderer) {

        b = b.e(renderer.getTypeId()).up();
        return b;
    }

}
