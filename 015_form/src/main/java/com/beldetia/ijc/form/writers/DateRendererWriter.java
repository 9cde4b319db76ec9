/*
 * Writes a date renderer as an element named by its type id with the date format string and the
 * properties written by writeCommonProperties, then returns the builder on the parent element.
 */
package com.beldetia.ijc.form.writers;

import com.beldetia.ijc.form.api.renderers.DateRenderer;
import com.beldetia.ijc.form.api.renderers.Renderer;
import com.jamesmurty.utils.XMLBuilder;

final class DateRendererWriter extends TextRendererWriter {

    DateRendererWriter(XMLBuilder b) {
        super(b);
    }

    @Override
    XMLBuilder write(Renderer renderer) {
        DateRenderer r = (DateRenderer) renderer;
        b = b.e(renderer.getTypeId());
        aNull("dateFormatString", r.getDateFormat());
        writeCommonProperties(r);
        b = b.up();
        return b;
    }

}
