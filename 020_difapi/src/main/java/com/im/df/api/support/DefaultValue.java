/*
 * Wraps the default of a field and compares, hashes and prints it by that value, so two defaults
 * holding equal values count as equal.
 */
package com.im.df.api.support;

/**
 * The value a field takes when a new row gives none.
 */
public class DefaultValue {

    private final Object value;

    protected DefaultValue(Object value) {
        this.value = value;
    }

    public static DefaultValue create(Object value) {
        return new DefaultValue(value);
    }

    public Object getValue() {
        return value;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof DefaultValue && java.util.Objects.equals(value, ((DefaultValue) obj).value);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(value);
    }

    @Override
    public String toString() {
        // String.valueOf gives the text null for a null default.
        return String.valueOf(value);
    }
}
