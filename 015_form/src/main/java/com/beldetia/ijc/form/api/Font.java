/*
 * Holds a font as an unchangeable value of family name, style and point size. equals and hashCode
 * use all three fields. asString joins them with single spaces and writes the style through its
 * lower-case text, so Font("Serif", Style.BOLD, 12) gives "Serif bold 12".
 */
package com.beldetia.ijc.form.api;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.io.Serializable;

/**
 * Font settings of a view element: family name, style and point size. Written to XML by
 * asString() as "name style size", the form IjcReaderUtils reads back.
 */
public final class Font implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Each constant carries a lower-case word that toString returns, so BOLD_ITALIC is written as
     * bolditalic.
     */
    public static enum Style {
        PLAIN("plain"), BOLD("bold"), ITALIC("italic"), BOLD_ITALIC("bolditalic");

        private final String text;

        private Style(String text) {
            this.text = text;
        }

        /**
         * Case is ignored; an unknown style gives PLAIN.
         */
        public static Style fromString(String style) {
            // The search compares the text, not the constant name. So "BOLD_ITALIC" finds no match
            // and gives PLAIN, while "BoldItalic" gives BOLD_ITALIC. A null style also gives
            // PLAIN.
            for (Style s : values()) {
                if (s.text.equalsIgnoreCase(style)) {
                    return s;
                }
            }
            return PLAIN;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    private final String name;
    private final Style style;
    private final int size;

    public Font(String name, Style style, int size) {
        this.name = name;
        this.style = style;
        this.size = size;
    }

    public String asString() {
        // There are no null checks, so a null name or style is written as the word null.
        return name + " " + style + " " + size;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Font other = (Font) obj;
        // Guava's Objects.equal treats two null names or two null styles as equal.
        return Objects.equal(this.name, other.name)
                && Objects.equal(this.style, other.style)
                && this.size == other.size;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name, style, size);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("name", name)
                .add("style", style)
                .add("size", size)
                .toString();
    }
}
