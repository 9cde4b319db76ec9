/*
 * Maps renderer element names to reader instances and dispatches parsing by element name.
 * doReadFromParent unwraps a renderer container element, doRead picks the reader for the element's
 * own name, and each subclass builds its renderer, often calling readConditionalFormatting first.
 * An unknown name is logged and produces null instead of an exception.
 */
package com.beldetia.ijc.form.readers;

import com.beldetia.ijc.form.api.renderers.Renderer;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dom4j.Element;

public abstract class RendererReader {

    private static final Logger LOG = Logger.getLogger(RendererReader.class.getName());

    /**
     * Filled once in the static initializer and only read afterwards; textRendererForWidget and
     * textRenderer map to separate TextRendererReader instances.
     */
    private static final Map<String, RendererReader> RENDERER_READERS;

    static {
        RENDERER_READERS = Maps.newHashMap();
        RENDERER_READERS.put("textRendererForWidget", new TextRendererReader());
        RENDERER_READERS.put("textRenderer", new TextRendererReader());
        RENDERER_READERS.put("integerRenderer", new IntegerRendererReader());
        RENDERER_READERS.put("floatRenderer", new FloatRendererReader());
        RENDERER_READERS.put("RTFRenderer", new RtfRendererReader());
        RENDERER_READERS.put("multiLineTextRenderer", new MultiLineTextRendererReader());
        RENDERER_READERS.put("structureRenderer", new StructureRendererReader());
        RENDERER_READERS.put("booleanRenderer", new BooleanRendererReader());
        RENDERER_READERS.put("canvasCellRenderer", new CanvasCellRendererReader());
        RENDERER_READERS.put("dateRenderer", new DateRendererReader());
        RENDERER_READERS.put("textArrayRenderer", new TextArrayRendererReader());
        RENDERER_READERS.put("webBrowserRenderer", new WebBrowserRendererReader());
    }

    RendererReader() {
    }

    abstract Renderer read(Element rendererEl);

    /**
     * When conditionalFormatting is present, its data-field/field path must also exist, or this
     * throws NullPointerException.
     */
    final void readConditionalFormatting(Renderer renderer, Element rendererEl) {
        Element cfElement = rendererEl.element("conditionalFormatting");
        if (cfElement != null) {
            renderer.setExpressionSetId(cfElement.attributeValue("expressionset-id"));
            renderer.setCfField(IjcReaderUtils.readField(cfElement.element("data-field").element("field")));
        }
    }

    public static RendererReader getRendererReader(String rendererName) {
        RendererReader reader = RENDERER_READERS.get(rendererName);
        if (reader == null) {
            // The doubled single quotes are MessageFormat escaping, so the logged name appears
            // between single quotes.
            LOG.log(Level.SEVERE, "Renderer type ''{0}'' is not implemented.", rendererName);
        }
        return reader;
    }

    public static Renderer doRead(Element rendererEl) {
        RendererReader reader = RendererReader.getRendererReader(rendererEl.getName());
        if (reader != null) {
            return reader.read(rendererEl);
        }
        return null;
    }

    /**
     * Expects a renderer child holding exactly one element; no renderer child, or zero or several
     * elements inside it, gives null, and only the second case is logged.
     */
    public static Renderer doReadFromParent(Element parent) {
        Element parentREl = parent.element("renderer");
        if (parentREl != null) {
            List<?> rendererEls = parentREl.elements();
            if (rendererEls.size() != 1) {
                LOG.info("Required only single renderer element.");
                return null;
            }
            Element rendererEl = (Element) rendererEls.get(0);
            return doRead(rendererEl);
        }
        return null;
    }
}
