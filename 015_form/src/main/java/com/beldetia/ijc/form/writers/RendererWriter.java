/*
 * Base for renderer writers. It maps a renderer's type id to the writer subclass for that type,
 * provides an entry point that writes a renderer in one call, and shares the
 * conditional-formatting element that text renderers include.
 */
package com.beldetia.ijc.form.writers;

import com.beldetia.ijc.form.api.renderers.Renderer;
import com.jamesmurty.utils.XMLBuilder;

public abstract class RendererWriter extends IjcXmlWriter {

    RendererWriter(XMLBuilder b) {
        super(b);
    }

    /**
     * Implementations open an element named by the renderer's type id and return the builder
     * positioned on it.
     */
    abstract XMLBuilder write(Renderer renderer);

    final void writeConditionalFormatting(Renderer renderer) {
        // Written only when the renderer has an expression-set id. The formatting field goes
        // inside data-field, and up(2) returns to the renderer's element.
        if (renderer.getExpressionSetId() != null) {
            b = b
                .e("conditionalFormatting")
                    .a("expressionset-id", renderer.getExpressionSetId())
                    .e("data-field");
            fieldE(renderer.getCfField());
            b = b.up(2);
        }
    }

    /**
     * Matching is exact and case-sensitive on the type-id strings, so "RTFRenderer" must be
     * spelled that way. An id that matches no entry, including null, throws IllegalStateException.
     */
    public static RendererWriter getRendererWriter(String rendererTypeId, XMLBuilder b) {
        if ("floatRenderer".equals(rendererTypeId)) {
            return new FloatRendererWriter(b);
        }
        else if ("booleanRenderer".equals(rendererTypeId)) {
            return new BooleanRendererWriter(b);
        }
        else if ("dateRenderer".equals(rendererTypeId)) {
            return new DateRendererWriter(b);
        }
        else if ("RTFRenderer".equals(rendererTypeId)) {
            return new RtfRendererWriter(b);
        }
        else if ("multiLineTextRenderer".equals(rendererTypeId)) {
            return new MultiLineTextRendererWriter(b);
        }
        else if ("textArrayRenderer".equals(rendererTypeId)) {
            return new TextArrayRendererWriter(b);
        }
        else if ("webBrowserRenderer".equals(rendererTypeId)) {
            return new WebBrowserRendererWriter(b);
        }
        else if ("integerRenderer".equals(rendererTypeId)) {
            return new IntegerRendererWriter(b);
        }
        else if ("textRenderer".equals(rendererTypeId)) {
            return new TextRendererWriter(b);
        }
        else if ("structureRenderer".equals(rendererTypeId)) {
            return new StructureRendererWriter(b);
        }
        else if ("canvasCellRenderer".equals(rendererTypeId)) {
            return new CanvasCellRendererWriter(b);
        }
        else {
            throw new IllegalStateException("Unknown renderer type id: " + rendererTypeId);
        }
    }

    public static XMLBuilder doWrite(Renderer renderer, XMLBuilder b) {
        // The result is the builder returned by the chosen writer's write, which is positioned on
        // the renderer element.
        return getRendererWriter(renderer.getTypeId(), b).write(renderer);
    }

}
