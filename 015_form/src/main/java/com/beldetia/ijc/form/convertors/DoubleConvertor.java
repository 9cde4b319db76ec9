/*
 * Converts form values to Double. checkDataAcceptance admits a Double, or a String that
 * DataConvertorUtils.convertDouble parses without an IllegalArgumentException. convert passes any
 * Number or String to that same method.
 */
package com.beldetia.ijc.form.convertors;

import com.beldetia.ijc.data.convertors.DataConvertorUtils;

/**
 * Produces Double.
 */
public final class DoubleConvertor implements SFDataConvertor {

    @Override
    public boolean checkDataAcceptance(final Object value) {
        // null is always rejected; other numbers are not accepted, even though convert takes them.
        if (!(value instanceof Double)) {
            if (value instanceof String) {
                try {
                    // The parse runs only as a test, and its result is discarded.
                    DataConvertorUtils.convertDouble(value);
                    return true;
                }
                catch (IllegalArgumentException e) {
                    return false;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public Object convert(final Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number || value instanceof String) {
            return DataConvertorUtils.convertDouble(value);
        }
        // Any other type, such as a Date or Boolean, throws.
        throw new IllegalArgumentException("Cannot convert " + value);
    }
}
