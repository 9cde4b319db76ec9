/*
 * Builds a FloatRenderer from a renderer element. It first applies the inherited conditional
 * formatting and text settings, then reads grouping and an optional DecimalFormatInfo.
 */
package com.beldetia.ijc.form.readers;

import com.beldetia.ijc.form.api.renderers.FloatRenderer;
import com.beldetia.ijc.form.api.renderers.Renderer;

import org.dom4j.Element;

final class FloatRendererReader extends TextRendererReader {

    @Override
    Renderer read(Element rendererEl) {
        FloatRenderer renderer = new FloatRenderer();
        readConditionalFormatting(renderer, rendererEl);
        readTextRendererContent(renderer, rendererEl);
        // The renderer's current grouping flag is handed in alongside the attribute name.
        renderer.setGroupingUsed(IjcReaderUtils.pb(rendererEl, "groupingUsed", renderer.isGroupingUsed()));

        Element dfiEl = rendererEl.element("decimalFormatInfo");

        // The format info sits two levels deep, decimalFormatInfo inside decimalFormatInfo. If
        // either level is missing, the renderer keeps whatever DecimalFormatInfo it already had.
        if (dfiEl != null) {
            dfiEl = dfiEl.element("decimalFormatInfo");
            if (dfiEl != null) {
                FloatRenderer.DecimalFormatInfo dfi = new FloatRenderer.DecimalFormatInfo();
                // Each field is read by attribute name, and the fresh object's own current value
                // is handed in alongside it.
                dfi.setFractionDigits(IjcReaderUtils.pi(dfiEl, "fractionDigits", dfi.getFractionDigits()));
                dfi.setMinimumFractionDigits(IjcReaderUtils.pi(dfiEl, "minimumFractionDigits", dfi.getMinimumFractionDigits()));
                dfi.setSignificantFigures(IjcReaderUtils.pi(dfiEl, "significantFigures", dfi.getSignificantFigures()));
                dfi.setUseExponentialNotation(IjcReaderUtils.pb(dfiEl, "useExponentialNotation", dfi.isUseExponentialNotation()));
                dfi.setUseStandardSignificantFigures(IjcReaderUtils.pb(dfiEl, "useStandardSignificantFigures", dfi.isUseStandardSignificantFigures()));
                renderer.setDecimalFormatInfo(dfi);
            }
        }

        return renderer;
    }
}
