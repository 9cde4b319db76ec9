/*
 * Writes an RTF renderer the same way as its multi-line parent: a type-named element with a
 * textRendererType attribute, plus the inherited common properties with CENTER and TOP as the
 * alignment defaults.
 */
package com.beldetia.ijc.form.writers;

import com.beldetia.ijc.form.api.renderers.Renderer;
import com.beldetia.ijc.form.api.renderers.RtfRenderer;
import com.jamesmurty.utils.XMLBuilder;

final class RtfRendererWriter extends MultiLineTextRendererWriter {

    RtfRendererWriter(XMLBuilder b) {
        super(b);
    }

    @Override
    XMLBuilder write(Renderer renderer) {
        RtfRenderer r = (RtfRenderer) renderer;
        b = b.e(renderer.getTypeId())
             .a("textRendererType", r.getTextRendererType().name());
        writeCommonProperties(r);
        return b;
    }

}
