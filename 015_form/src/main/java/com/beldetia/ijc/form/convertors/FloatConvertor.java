/*
 * Converts form values to Float. checkDataAcceptance admits a Float, or a String that
 * DataConvertorUtils.convertFloat parses without an IllegalArgumentException. convert passes any
 * Number or String to that same method.
 */
package com.beldetia.ijc.form.convertors;

import com.beldetia.ijc.data.convertors.DataConvertorUtils;

/**
 * Produces Float.
 */
public final class FloatConvertor implements SFDataConvertor {

    @Override
    public boolean checkDataAcceptance(final Object value) {
        // null is always rejected; other numbers are not accepted, even though convert takes them.
        if (!(value instanceof Float)) {
            if (value instanceof String) {
                try {
                    // The parse runs only as a test, and its result is discarded.
                    DataConvertorUtils.convertFloat(value);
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
            return DataConvertorUtils.convertFloat(value);
        }
        // Any other type, such as a Date or Boolean, throws.
        throw new IllegalArgumentException("Cannot convert " + value);
    }
}
