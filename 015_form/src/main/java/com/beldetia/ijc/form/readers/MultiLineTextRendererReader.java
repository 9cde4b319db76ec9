/*
 * Reads the text-style properties of a multi-line renderer element into a renderer object.
 * readProperties holds the shared parsing, so RtfRendererReader can pass its own renderer subtype
 * through the same steps.
 */
package com.beldetia.ijc.form.readers;

import com.beldetia.ijc.form.api.Font;
import com.beldetia.ijc.form.api.renderers.MultiLineTextRenderer;
import com.beldetia.ijc.form.api.renderers.Renderer;
import com.beldetia.ijc.form.api.util.TextAlignmentUtils;

import org.dom4j.Element;

class MultiLineTextRendererReader extends TextRendererReader {

    @Override
    Renderer read(Element rendererEl) {
        MultiLineTextRenderer renderer = new MultiLineTextRenderer();
        readProperties(renderer, rendererEl);
        return renderer;
    }

    void readProperties(MultiLineTextRenderer renderer, Element rendererEl) {
        readConditionalFormatting(renderer, rendererEl);

        // Only a non-null font is applied; because readFont also returns null for the default
        // font, the renderer keeps its own font in that case.
        final Font font = IjcReaderUtils.readFont(rendererEl, "font");
        if (font != null) {
            renderer.setFont(font);
        }
        renderer.setForegroundColor(IjcReaderUtils.readColorFromRootEl(rendererEl, "foreground"));
        renderer.setBackgroundColor(IjcReaderUtils.readColorFromRootEl(rendererEl, "background"));
        // When missing, the horizontal alignment code defaults to 0 and the vertical code to 1
        // before TextAlignmentUtils maps them.
        renderer.setHorizontalAlignment(TextAlignmentUtils.getHorizontalAlignmentForMultiLineTextRenderer(
                IjcReaderUtils.pi(rendererEl, "horizontalAlignment", 0).intValue()));
        renderer.setVerticalAlignment(TextAlignmentUtils.getVerticalAlignmentForTextRenderer(
                IjcReaderUtils.pi(rendererEl, "verticalAlignment", 1).intValue()));
        // textRendererType is required: a missing attribute makes Enum.valueOf throw
        // NullPointerException, and an unknown name makes it throw IllegalArgumentException.
        renderer.setTextRendererType(MultiLineTextRenderer.TextRendererType.valueOf(
                rendererEl.attributeValue("textRendererType")));
    }
}
