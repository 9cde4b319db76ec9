/*
 * Adds only the constant type id returned by getTypeId, and inherits everything else.
 */
package com.beldetia.ijc.form.api.renderers;

/**
 * Renderer for boolean values. It has no settings of its own beyond the conditional formatting
 * kept by Renderer.
 */
public final class BooleanRenderer extends Renderer {

    public static final String TYPE_ID = "booleanRenderer";

    private static final long serialVersionUID = 1L;

    @Override
    public String getTypeId() {
        return TYPE_ID;
    }

}
