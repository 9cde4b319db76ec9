/*
 * Builds preconfigured renderers from XML resources on the classpath. One map covers standalone
 * use and one covers table cells, and each maps the same ten classes to resource names. load looks
 * up the name, parses the file with dom4j and hands the root element to RendererReader. If any
 * step yields nothing usable, load falls back to the class's no-argument constructor.
 */
package com.beldetia.ijc.form.api.renderers;

import com.beldetia.ijc.form.readers.RendererReader;
import com.google.common.collect.ImmutableMap;

import java.io.InputStream;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;

public final class Renderers {

    public static <T extends Renderer> T createDefaultRenderer(Class<T> clazz) {
        return load(clazz, DEFAULTS);
    }

    public static <T extends Renderer> T createRendererForTable(Class<T> clazz) {
        return load(clazz, DEFAULTS_FOR_TABLE);
    }
    
    private static final Logger LOG = Logger.getLogger(Renderers.class.getName());
    
    /**
     * Keys are matched by exact class, not by subclass. A class missing here, such as
     * CanvasCellRenderer, always takes the constructor fallback. ImmutableMap's builder rejects
     * duplicate keys, so a repeated class would fail at class initialization.
     */
    private static final Map<Class<? extends Renderer>, String> DEFAULTS = ImmutableMap.<Class<? extends Renderer>, String>builder()
            .put(BooleanRenderer.class, "booleanRenderer_text.xml")
            .put(DateRenderer.class, "dateRenderer_text.xml")
            .put(FloatRenderer.class, "floatRenderer_text.xml")
            .put(IntegerRenderer.class, "integerRenderer_text.xml")
            .put(MultiLineTextRenderer.class, "multiLineTextRenderer_text.xml")
            .put(RtfRenderer.class, "rtfRenderer_text.xml")
            .put(StructureRenderer.class, "structureRenderer_widget.xml")
            .put(TextArrayRenderer.class, "textArrayRenderer_widget.xml")
            .put(TextRenderer.class, "textRendererForWidget_text.xml")
            .put(WebBrowserRenderer.class, "webBrowserRenderer_widget.xml")
            .build();
    
    private static final Map<Class<? extends Renderer>, String> DEFAULTS_FOR_TABLE = ImmutableMap.<Class<? extends Renderer>, String>builder()
            .put(BooleanRenderer.class, "booleanRenderer_cell.xml")
            .put(DateRenderer.class, "dateRenderer_cell.xml")
            .put(FloatRenderer.class, "floatRenderer_cell.xml")
            .put(IntegerRenderer.class, "integerRenderer_cell.xml")
            .put(MultiLineTextRenderer.class, "multiLineTextRenderer_cell.xml")
            .put(RtfRenderer.class, "rtfRenderer_cell.xml")
            .put(StructureRenderer.class, "structureRenderer_cell.xml")
            .put(TextArrayRenderer.class, "textArrayRenderer_cell.xml")
            .put(TextRenderer.class, "textRenderer_cell.xml")
            .put(WebBrowserRenderer.class, "webBrowserRenderer_cell.xml")
            .build();

    /**
     * Every call reads and parses the resource anew, and nothing is cached.
     */
    private static <T extends Renderer> T load(Class<T> clazz, Map<Class<? extends Renderer>, String> map) {
        String resourceName = map.get(clazz);
        if (resourceName != null) {
            // The leading slash makes getResourceAsStream resolve from the classpath root, not
            // from this class's package.
            String resourcePath = "/com/beldetia/ijc/form/resources/renderer/" + resourceName;
            InputStream is = Renderers.class.getResourceAsStream(resourcePath);
            if (is != null) {
                SAXReader reader = new SAXReader();
                Document document = null;
                try {
                    document = reader.read(is);
                } catch (DocumentException ex) {
                    // A parse failure is only logged at INFO, and document stays null so the
                    // constructor fallback runs.
                    LOG.log(Level.INFO, null, ex);
                }
                if (document != null) {
                    Renderer renderer = RendererReader.doRead(document.getRootElement());
                    // A subclass passes this check. For example, if textRendererForWidget_text.xml
                    // yielded a MultiLineTextRenderer, a request for TextRenderer would return it,
                    // while a request for IntegerRenderer that got anything else would fall
                    // through.
                    if (clazz.isAssignableFrom(renderer.getClass())) {
                        return (T) renderer;
                    }
                }
            }
        }
        // Fallback for a missing name, a missing resource, a parse failure or a type mismatch. An
        // abstract class such as Renderer, or one without an accessible no-argument constructor,
        // ends in IllegalArgumentException.
        try {
            return clazz.newInstance();
        } catch (Exception ex) {
            throw new IllegalArgumentException("Cannot create instance of " + clazz, ex);
        }
    }

    private Renderers() {}

}
