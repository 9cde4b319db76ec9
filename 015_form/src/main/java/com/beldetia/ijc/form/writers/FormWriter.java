/*
 * Turns a form into an XML string rooted at scenesettings in a fixed namespace. doWrite sets
 * border size and internal spacing only when they differ from 5 and true, and always writes
 * version 2. It then appends the layout, the conditional formatting, each widget through the
 * writer picked by AbstractWidgetWriter.getWriter, the script hooks, and a background colour when
 * it differs from the default. Builder and transform errors are rethrown as IOException.
 */
package com.beldetia.ijc.form.writers;

import com.beldetia.ijc.form.api.AbstractWidget;
import com.beldetia.ijc.form.api.Form;
import com.beldetia.ijc.form.api.FormLayout;
import com.google.common.base.Objects;
import com.jamesmurty.utils.XMLBuilder;

import java.io.IOException;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

public final class FormWriter extends IjcXmlWriter {

    private FormWriter(XMLBuilder b) {
        super(b);
    }

    public static String write(Form form) throws IOException {
        try {
            XMLBuilder b = XMLBuilder.create("scenesettings");
            return new FormWriter(b).doWrite(form).asString();
        } catch (ParserConfigurationException ex) {
            throw writingFailed(ex);
        } catch (TransformerException ex) {
            throw writingFailed(ex);
        }
    }

    private XMLBuilder doWrite(Form form) {
        b = b.namespace("http://informaticsmatters.com/xml/ijc/1.0");
        // Objects.equal compares the boxed values, so a border size of 5 writes no attribute,
        // while 3 writes borderSize="3".
        if (!Objects.equal(form.getBorderSize(), 5)) {
            b = b.a("borderSize", toS(form.getBorderSize()));
        }
        if (!Objects.equal(form.isInternalBorderSpacingOn(), true)) {
            b = b.a("internalBorderSpacingOn", toS(form.isInternalBorderSpacingOn()));
        }
        b = b.a("version", toS(2));
        writeLayout(form.getLayout());
        // The formatting writer returns the builder it ends on; with no formatting it returns b
        // unchanged.
        b = new ConditionalFormattingWriter(b).write(form.getConditionalFormatting());
        b = b.e("widgets");
        for (AbstractWidget widget : form.getWidgets()) {
            // Each widget writer works on its own builder reference, so this b stays on widgets
            // across the loop and every widget becomes a child of it.
            AbstractWidgetWriter widgetWriter = AbstractWidgetWriter.getWriter(widget, b);
            widgetWriter.write(widget);
        }
        b = b.up();
        b = new ScriptHookWriter(b).write(form);
        String backgroundColor = form.getBackgroundColor();
        // A null colour, or one equal to Form.getDefaultBackgroundColor(), writes no
        // sceneBackColor element.
        if (backgroundColor != null && !backgroundColor.equals(Form.getDefaultBackgroundColor())) {
            b = b.e("sceneBackColor").t(backgroundColor).up();
        }
        return b;
    }

    /**
     * A null layout writes no layout element. Otherwise the layout's own writer turns it into a
     * map, and each entry becomes an attribute through String.valueOf; a map such as
     * {columnsCount=8, formWidth=800} gives columnsCount="8" and formWidth="800" next to type.
     */
    private void writeLayout(FormLayout formLayout) {
        if (formLayout == null) {
            return;
        }
        b = b.e("layout");
        b = b.a("type", formLayout.getType());
        Map<String, Object> layoutParams = formLayout.getWriter().write(formLayout);
        for (Map.Entry<String, Object> entry : layoutParams.entrySet()) {
            b = b.a(entry.getKey(), String.valueOf(entry.getValue()));
        }
        b = b.up();
    }

    private static IOException writingFailed(Throwable ex) {
        return new IOException("Error while trying to write form view content", ex);
    }

}
