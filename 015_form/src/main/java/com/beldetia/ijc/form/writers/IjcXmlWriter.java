/*
 * Base of every form XML writer. It holds the builder being written and offers helpers that add an
 * attribute or child element only when a value is present or differs from a default, plus
 * value-to-string conversions. Each element helper opens its element and climbs back out, so after
 * every call the builder sits on the same element. That lets callers chain helpers in any order to
 * produce sibling content.
 */
package com.beldetia.ijc.form.writers;

import com.beldetia.ijc.commons.datarequest.api.FieldReference;
import com.beldetia.ijc.form.api.AbstractWidget;
import com.beldetia.ijc.form.api.Border;
import com.beldetia.ijc.form.api.Font;
import com.beldetia.ijc.form.api.Tooltip;
import com.beldetia.ijc.form.api.renderers.Renderer;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.jamesmurty.utils.XMLBuilder;

import java.awt.Color;

abstract class IjcXmlWriter {

    /**
     * Current position in the document. Helpers replace it with the builder each call returns, so
     * subclasses must read it again after a helper instead of holding an earlier value.
     */
    protected XMLBuilder b;

    IjcXmlWriter(XMLBuilder builder) {
        b = builder;
    }

    /**
     * A null renderer writes nothing; otherwise the renderer's own type-named element is wrapped
     * in a renderer element.
     */
    final void writeSurroundedRenderer(Renderer renderer) {
        if (renderer != null) {
            // <renderer> XML element enclosing the renderer
            b = b.e("renderer");
            writeRenderer(renderer);
            // The renderer writer moves only its own builder reference, so this field still points
            // at renderer, and one step up returns to the caller's element.
            b = b.up();
        }
    }

    /**
     * The writer is picked by type id, so an unknown id ends in IllegalStateException from
     * getRendererWriter. The builder that write returns is discarded because this field was never
     * moved.
     */
    final void writeRenderer(Renderer renderer) {
        RendererWriter.getRendererWriter(renderer.getTypeId(), b)
                .write(renderer);
    }

    final void nameA(String name) {
        if (name != null) {
           b = b.a("name", name);
        }
    }

    /**
     * The comparison is null-safe through Objects.equal. For example, value 5 with default 5
     * writes nothing, and value 3 writes the attribute as "3".
     */
    final void aDefault(String name, Object value, Object defaultValue) {
        if (!Objects.equal(value, defaultValue)) {
            b = b.a(name, toS(value));
        }
    }

    final void aOptional(String name, Optional<?> value) {
        if (value.isPresent()) {
            b = b.attribute(name, value.get().toString());
        }
    }

    final void aNull(String name, Object value) {
        if (value != null) {
            b = b.attribute(name, toS(value));
        }
    }

    /**
     * Only positive ints are written; 0 and negative values produce no attribute.
     */
    final void aNull(String name, int value) {
        if (value > 0) {
            b = b.attribute(name, toS(value));
        }
    }

    /**
     * Only true is written; false produces no attribute.
     */
    final void aNull(String name, boolean value) {
        if (value) {
            b = b.attribute(name, toS(value));
        }
    }

    final void eNull(String name, Object text) {
        if (text != null) {
            b = b.attribute(name, toS(text));
        }
    }

    final void backgroundColorE(String color) {
        colorE("background", color);
    }

    final void foregroundColorE(String color) {
        colorE("foreground", color);
    }

    /**
     * The color string becomes the text of an element named by the caller; a null color writes no
     * element.
     */
    final void colorE(String parentElement, String colorValue) {
        if (colorValue != null) {
            b = b
                .e(parentElement)
                    .t(colorValue)
                .up();
        }
    }

    /**
     * Left out when the font is null or equals AbstractWidget's default font, so only non-default
     * fonts reach the XML.
     */
    final void fontE(String fontElement, Font font) {
        if ((font != null) && (!font.equals(AbstractWidget.getDefaultFont()))) {
            b = b.e(fontElement)
                .t(font.asString())
                .up();
        }
    }

    final void fontE(Font font) {
        fontE("font", font);
    }

    /**
     * Writes border/widgetBorder unless isDefault holds. Inside it, the font attribute is skipped
     * when its string form matches the default font's string form.
     */
    final void borderE(Border border) {
        if (isDefault(border)) {
            return;
        }
        b = b  .e("border")
                .e("widgetBorder")
                    .a("borderType", border.getBorderType().toString());
        Font font = border.getFont();
        if (font != null) {
            aDefault("font", font.asString(), AbstractWidget.getDefaultFont().asString());
        }
        aNull("title", border.getTitle());
        borderVisibilityA("lineTop", border.isLineTopHide());
        borderVisibilityA("lineLeft", border.isLineLeftHide());
        borderVisibilityA("lineRight", border.isLineRightHide());
        borderVisibilityA("lineBottom", border.isLineBottomHide());
        b = b.up(2);
    }

    /**
     * A border counts as default only when its type is EMPTY, its font is null or the default
     * font, and its title is null or empty. Any other combination is written out.
     */
    private static boolean isDefault(Border border) {
        return (border.getBorderType() == Border.BorderType.EMPTY)
            && (border.getFont() == null || AbstractWidget.getDefaultFont().equals(border.getFont()))
            && Strings.isNullOrEmpty(border.getTitle());
    }

    /**
     * A hidden line is written as "0"; a visible line writes no attribute at all.
     */
    private void borderVisibilityA(final String attrName, final boolean hidden) {
        aNull(attrName, hidden ? "0" : null);
    }

    /**
     * A null tooltip, or a tooltip with no field, writes nothing.
     */
    final void tooltipE(Tooltip tooltip) {
        if (tooltip != null) {
            FieldReference tooltipField = tooltip.getField();
            if (tooltipField != null) {
                b = b
                    .e("toolTip");
                fieldE(tooltipField);
                b = b.up();
            }
        }
    }

    /**
     * Expects a non-null field. The entity id becomes an attribute and the field id becomes the
     * element text.
     */
    final void fieldE(FieldReference field) {
        b = b
            .e("field")
                .a("entityId", field.getEntityId())
                .t(field.getFieldId())
            .up();
    }

    /**
     * A null field writes nothing; otherwise the field element is wrapped in the named parent.
     */
    final void fieldE(String parentElement, FieldReference field) {
        if (field != null) {
            b = b.e(parentElement);
            fieldE(field);
            b = b.up();
        }
    }

    static String colorToString(Color c) {
        // Masks the alpha byte off getRGB and prints six lowercase hex digits, so opaque pure red
        // gives "#ff0000"; a null color gives null.
        return c == null ? null : String.format("#%06x", 0xffffff & c.getRGB());
    }

    /**
     * Joins name, style and point size with spaces; for example, a bold italic 12-point font named
     * Serif gives "Serif bolditalic 12". A null font gives null.
     */
    static String fontToString(java.awt.Font f) {
        if (f != null) {
            final String style;
            if (f.isBold()) {
                style = f.isItalic() ? "bolditalic" : "bold";
            } else {
                style = f.isItalic() ? "italic" : "plain";
            }
            return f.getName() + " " + style + " " + f.getSize();
        }
        return null;
    }

    static String toS(boolean b) {
        return String.valueOf(b);
    }

    static String toS(int i) {
        return String.valueOf(i);
    }

    static String toS(double d) {
        return String.valueOf(d);
    }

    static String toS(Object o) {
        // Null stays null instead of becoming the text "null", which is what lets aNull skip it.
        if(null == o){
            return null;
        }
        return String.valueOf(o);
    }
}
