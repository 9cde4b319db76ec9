/*
 * Builds an IntegerRenderer from a renderer element by reusing the conditional-formatting and
 * text-renderer parsing of its parent reader, then adds grouping.
 */
package com.beldetia.ijc.form.readers;

import com.beldetia.ijc.form.api.renderers.IntegerRenderer;
import com.beldetia.ijc.form.api.renderers.Renderer;

import org.dom4j.Element;

final class IntegerRendererReader extends TextRendererReader {

    @Override
    Renderer read(Element rendererEl) {
        IntegerRenderer renderer = new IntegerRenderer();
        readConditionalFormatting(renderer, rendererEl);
        readTextRendererContent(renderer, rendererEl);
        // Passes the renderer's own current value as the default, so a missing groupingUsed
        // attribute leaves the value the IntegerRenderer was constructed with.
        renderer.setGroupingUsed(IjcReaderUtils.pb(rendererEl, "groupingUsed", renderer.isGroupingUsed()));
        return renderer;
    }

}
