package com.beldetia.ijc.form.readers;

import com.beldetia.ijc.form.api.renderers.Renderer;
import com.beldetia.ijc.form.api.renderers.TextArrayRenderer;

import org.dom4j.Element;

/**
 * Reader for the text array renderer.
 * There are no settings available.
 */
final class TextArrayRendererReader extends RendererReader {

    protected TextArrayRendererReader() {
    }

    /**
     * The element is ignored. Every call returns a new renderer with default settings.
     */
    @Override
    Renderer read(Element rendererEl) {
        return new TextArrayRenderer();
    }
}
