/*
 * Query node holding a literal value plus, optionally, the text the user typed for it.
 */
package com.im.df.api.dml;

import java.util.Objects;

public final class DFTermValue implements DFTerm {

    private final Object value;
    private final String text;

    /**
     * @param text the value as the user wrote it, or null
     */
    public DFTermValue(Object value, String text) {
        this.value = value;
        this.text = text;
    }

    public Object getValue() {
        return value;
    }

    public String getText() {
        // Without text, this falls back to String.valueOf, so a null value with null text reads as
        // "null".
        return text != null ? text : String.valueOf(value);
    }

    @Override
    public void accept(DFTermVisitor visitor) {
        visitor.visitValue(this);
    }

    @Override
    public boolean equals(Object obj) {
        // Only the value counts: new DFTermValue(5, "5") equals new DFTermValue(5, "05").
        return obj instanceof DFTermValue && Objects.equals(value, ((DFTermValue) obj).value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return getText();
    }
}
