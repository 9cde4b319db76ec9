/*
 * Writes a multi-line text renderer as a type-named element with a textRendererType attribute. Its
 * common-property step differs from the plain text renderer's: it writes conditional formatting,
 * background color, font and foreground color, then any alignment that differs from its own
 * defaults.
 */
package com.beldetia.ijc.form.writers;

import com.beldetia.ijc.form.api.renderers.MultiLineTextRenderer;
import com.beldetia.ijc.form.api.renderers.Renderer;
import com.beldetia.ijc.form.api.renderers.TextRenderer;
import com.beldetia.ijc.form.api.util.TextAlignmentUtils;
import com.jamesmurty.utils.XMLBuilder;

import javax.swing.SwingConstants;

class MultiLineTextRendererWriter extends TextRendererWriter {

    MultiLineTextRendererWriter(XMLBuilder b) {
        super(b);
    }

    @Override
    XMLBuilder write(Renderer renderer) {
        MultiLineTextRenderer r = (MultiLineTextRenderer) renderer;
        b = b.e(renderer.getTypeId())
             .a("textRendererType", r.getTextRendererType().name());
        writeCommonProperties(r);
        return b;
    }

    @Override
    void writeCommonProperties(TextRenderer r) {
        MultiLineTextRenderer mlr = (MultiLineTextRenderer) r;
        writeConditionalFormatting(mlr);
        backgroundColorE(mlr.getBackgroundColor());
        fontE(mlr.getFont());
        foregroundColorE(mlr.getForegroundColor());
        aDefault("horizontalAlignment",
                TextAlignmentUtils.getHorizontalAlignment(mlr.getHorizontalAlignmentEnumOfMultiLineTextRenderer()),
                SwingConstants.CENTER);
        aDefault("verticalAlignment",
                TextAlignmentUtils.getVerticalAlignment(mlr.getVerticalAlignmentEnum()),
                SwingConstants.TOP);
    }

}
