/*
 * Writes a float renderer as an element named by its type id, carrying the grouping flag and the
 * common properties. A nested decimalFormatInfo pair inside it holds the number-format options,
 * each passed to aDefault with its default value.
 */
package com.beldetia.ijc.form.writers;

import com.beldetia.ijc.form.api.renderers.FloatRenderer;
import com.beldetia.ijc.form.api.renderers.Renderer;
import com.jamesmurty.utils.XMLBuilder;

final class FloatRendererWriter extends TextRendererWriter {

    FloatRendererWriter(XMLBuilder b) {
        super(b);
    }

    @Override
    XMLBuilder write(Renderer renderer) {
        FloatRenderer r = (FloatRenderer) renderer;
        b = b
                .e(renderer.getTypeId())
                .a("groupingUsed", toS(r.isGroupingUsed()));
        writeCommonProperties(r);
        FloatRenderer.DecimalFormatInfo dfi = r.getDecimalFormatInfo();
        // A freshly constructed DecimalFormatInfo supplies the value each option is compared with,
        // so the defaults follow whatever its constructor sets.
        FloatRenderer.DecimalFormatInfo defaultDfi = new FloatRenderer.DecimalFormatInfo();
        // Opens two nested elements of the same name; up(3) closes both of them and the renderer
        // element, returning the builder on the parent.
        b = b.e("decimalFormatInfo")
                .e("decimalFormatInfo");
        aDefault("useExponentialNotation", dfi.isUseExponentialNotation(),
                defaultDfi.isUseExponentialNotation());
        aDefault("useStandardSignificantFigures", dfi.isUseStandardSignificantFigures(),
                defaultDfi.isUseStandardSignificantFigures());
        aDefault("significantFigures", dfi.getSignificantFigures(),
                defaultDfi.getSignificantFigures());
        aDefault("minimumFractionDigits", dfi.getMinimumFractionDigits(),
                defaultDfi.getMinimumFractionDigits());
        aDefault("fractionDigits", dfi.getFractionDigits(),
                defaultDfi.getFractionDigits());
        return b.up(3);
    }

}
