/*
 * A MultiLineTextRenderer reporting TYPE_ID RTFRenderer, and otherwise inheriting everything.
 */
package com.beldetia.ijc.form.api.renderers;

public final class RtfRenderer extends MultiLineTextRenderer {
    public static final String TYPE_ID = "RTFRenderer";

    @Override
    public String getTypeId() {
        return TYPE_ID;
    }
}
