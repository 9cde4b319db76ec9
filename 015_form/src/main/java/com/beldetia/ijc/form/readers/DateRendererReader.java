/*
 * Builds a DateRenderer from a renderer element. The inherited helpers supply conditional
 * formatting and common text settings, then the dateFormatString attribute, which dom4j returns as
 * null when it is absent, sets the date format.
 */
package com.beldetia.ijc.form.readers;

import com.beldetia.ijc.form.api.renderers.DateRenderer;
import com.beldetia.ijc.form.api.renderers.Renderer;

import org.dom4j.Element;

/**
 * Date renderer reader.
 */
final class DateRendererReader extends TextRendererReader {

    @Override
    Renderer read(Element rendererEl) {
        DateRenderer renderer = new DateRenderer();
        readConditionalFormatting(renderer, rendererEl);
        readTextRendererContent(renderer, rendererEl);

        renderer.setDateFormat(rendererEl.attributeValue("dateFormatString"));
        return renderer;
    }
}
