/*
 * Immutable paint settings for one bin, made only through create; each of the three values may be
 * null and is kept as given.
 */
package com.im.ijc.cf.api;

import com.google.common.base.MoreObjects;

import java.awt.Color;
import java.awt.Font;

/**
 * How a bin paints a value: foreground and background colours and font, each null when unset.
 */
public final class CFFormatter {

    private final Color foreground;
    private final Color background;
    private final Font font;

    private CFFormatter(Color foreground, Color background, Font font) {
        this.foreground = foreground;
        this.background = background;
        this.font = font;
    }

    /**
     * Stores the arguments as given, with no checks or defaults, so a formatter with all three
     * values null is allowed.
     */
    public static CFFormatter create(Color foreground, Color background, Font font) {
        return new CFFormatter(foreground, background, font);
    }

    public Color getForeground() {
        return foreground;
    }

    public Color getBackground() {
        return background;
    }

    public Font getFont() {
        return font;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("foreground", foreground)
                .add("background", background)
                .add("font", font)
                .toString();
    }
}
