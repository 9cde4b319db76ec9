/*
 * Writes an integer renderer as an element named by its type id, carrying a groupingUsed
 * attribute, then adds the common text-renderer properties.
 */
package com.beldetia.ijc.form.writers;

import com.beldetia.ijc.form.api.renderers.IntegerRenderer;
import com.beldetia.ijc.form.api.renderers.Renderer;
import com.jamesmurty.utils.XMLBuilder;

final class IntegerRendererWriter extends TextRendererWriter {

    IntegerRendererWriter(XMLBuilder b) {
        super(b);
    }

    @Override
    XMLBuilder write(Renderer renderer) {
        IntegerRenderer r = (IntegerRenderer) renderer;
        b = b.e(renderer.getTypeId())
            .a("groupingUsed", toS(r.isGroupingUsed()));
        writeCommonProperties(r);
        // The returned builder sits on the renderer's own element, not on its parent.
        return b;
    }

}
