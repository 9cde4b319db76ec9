/*
 * Reads an RTF renderer with the same property parsing as the multi-line text renderer, only
 * producing an RtfRenderer instance.
 */
package com.beldetia.ijc.form.readers;

import com.beldetia.ijc.form.api.renderers.Renderer;
import com.beldetia.ijc.form.api.renderers.RtfRenderer;

import org.dom4j.Element;

final class RtfRendererReader extends MultiLineTextRendererReader {

    @Override
    Renderer read(Element rendererEl) {
        RtfRenderer renderer = new RtfRenderer();
        readProperties(renderer, rendererEl);
        return renderer;
    }

}
