/*
 * Writes a text renderer as an element named textRendererForWidget when it is for a widget,
 * otherwise named by its type id, and fills it through writeCommonProperties.
 */
package com.beldetia.ijc.form.writers;

import com.beldetia.ijc.form.api.renderers.Renderer;
import com.beldetia.ijc.form.api.renderers.TextRenderer;
import com.beldetia.ijc.form.api.util.TextAlignmentUtils;
import com.jamesmurty.utils.XMLBuilder;

class TextRendererWriter extends RendererWriter {

    TextRendererWriter(final XMLBuilder b) {
        super(b);
    }

    @Override
    XMLBuilder write(final Renderer renderer) {

        final TextRenderer r = (TextRenderer) renderer;
        b = b.e(r.isForWidget() ? "textRendererForWidget" : renderer.getTypeId());
        writeCommonProperties(r);
        b = b.up();
        return b;
    }

    /**
     * Writes onto whatever element b is on at the time, so the caller must open the element first.
     * The alignment enums are turned into numbers by TextAlignmentUtils and passed to aDefault
     * with 4 and 0.
     */
    void writeCommonProperties(final TextRenderer r) {
        writeConditionalFormatting(r);
        backgroundColorE(r.getBackgroundColor());
        fontE(r.getFont());
        foregroundColorE(r.getForegroundColor());
        aDefault("horizontalAlignment", TextAlignmentUtils.getHorizontalAlignment(r.getHorizontalAlignmentEnum()), 4);
        aDefault("verticalAlignment", TextAlignmentUtils.getVerticalAlignment(r.getVerticalAlignmentEnum()), 0);
    }
}
