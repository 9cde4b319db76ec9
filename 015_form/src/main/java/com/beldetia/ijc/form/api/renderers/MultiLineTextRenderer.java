/*
 * Describes multi-line text display: a TextRenderer with a wrapping mode, wrapped by default, and
 * its own four-value alignment enum that adds JUSTIFIED. The inherited accessors typed on
 * TextRenderer.HorizontalAlignment are overridden to throw. Alignment instead goes through
 * TextAlignmentUtils, which converts between the nested enum and what getHorizontalAlignment
 * returns. equals, hashCode and toString add textRendererType to the base state.
 */
package com.beldetia.ijc.form.api.renderers;

import com.beldetia.ijc.form.api.util.TextAlignmentUtils;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

public class MultiLineTextRenderer extends TextRenderer {

    public enum TextRendererType {

        MULTILINE,
        MULTILINE_WRAPPED
    }

    public static final String TYPE_ID = "multiLineTextRenderer";

    private TextRendererType textRendererType;

    public MultiLineTextRenderer() {
        super();
        this.textRendererType = TextRendererType.MULTILINE_WRAPPED;
        // The simple name HorizontalAlignment resolves to the nested enum declared below, which
        // hides the inherited one. So this call reaches the converting overload, not the throwing
        // override.
        setHorizontalAlignment(HorizontalAlignment.LEFT);
    }

    public void setTextRendererType(TextRendererType textRendererType) {
        this.textRendererType = textRendererType;
    }

    public TextRendererType getTextRendererType() {
        return textRendererType;
    }

    /**
     * This throws on every call. Code holding this object, or an RtfRenderer, as a plain
     * TextRenderer must test the type and call getHorizontalAlignmentEnumOfMultiLineTextRenderer
     * instead.
     */
    @Override
    public TextRenderer.HorizontalAlignment getHorizontalAlignmentEnum() {
        throw new UnsupportedOperationException("Use getHorizontalAlignmentEnumOfMultiLineTextRenderer() instead");
    }

    public enum HorizontalAlignment {

        LEFT,
        RIGHT,
        CENTER,
        JUSTIFIED
    }

    /**
     * Any call with the base enum throws, so alignment can only be set through the nested enum.
     */
    @Override
    public void setHorizontalAlignment(TextRenderer.HorizontalAlignment horizontalAlignment) {
        throw new UnsupportedOperationException("Use setHorizontalAlignment(MultiLineTextRenderer.HorizontalAlignment horizontalAlignment) instead");
    }

    public HorizontalAlignment getHorizontalAlignmentEnumOfMultiLineTextRenderer() {
        return TextAlignmentUtils.getHorizontalAlignmentForMultiLineTextRenderer(
                getHorizontalAlignment());
    }

    /**
     * Converts with TextAlignmentUtils, then passes the result to whichever setHorizontalAlignment
     * overload matches the converted value's static type.
     */
    public void setHorizontalAlignment(HorizontalAlignment horizontalAlignment) {
        setHorizontalAlignment(
                TextAlignmentUtils.getHorizontalAlignment(horizontalAlignment));
    }

    @Override
    public String getTypeId() {
        return TYPE_ID;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final MultiLineTextRenderer other = (MultiLineTextRenderer) obj;
        return super.equals(obj)
                && Objects.equal(this.textRendererType, other.textRendererType);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), textRendererType);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("[super]", super.toString())
                .add("textRendererType", textRendererType)
                .toString();
    }

}
