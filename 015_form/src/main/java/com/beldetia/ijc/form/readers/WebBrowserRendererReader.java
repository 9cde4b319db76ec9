/*
 * Builds a WebBrowserRenderer from a renderer element, copying its font and an autoScale flag that
 * stays off unless the element turns it on.
 */
package com.beldetia.ijc.form.readers;

import com.beldetia.ijc.form.api.renderers.Renderer;
import com.beldetia.ijc.form.api.renderers.WebBrowserRenderer;

import org.dom4j.Element;

final class WebBrowserRendererReader extends RendererReader {

    @Override
    Renderer read(Element rendererEl) {
        final WebBrowserRenderer renderer = new WebBrowserRenderer();
        renderer.setFont(IjcReaderUtils.readFont(rendererEl, "font"));
        renderer.setAutoScale(IjcReaderUtils.pb(rendererEl, "autoScale", false));
        return renderer;
    }
}
