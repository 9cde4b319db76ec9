/*
 * Checks and converts values into java.util.Date. It accepts Date instances, strings that parse as
 * a long (read as epoch milliseconds), and other strings that DataConvertorUtils.convertDate can
 * parse.
 */
package com.beldetia.ijc.form.convertors;

import com.beldetia.ijc.data.convertors.DataConvertorUtils;

import java.util.Date;

public final class DateConvertor implements SFDataConvertor {

    @Override
    public boolean checkDataAcceptance(final Object value) {
        // null fails this check and gets false, even though convert maps null to null.
        if ((value instanceof Date) == false) {
            if (value instanceof String) {
                if (isTimestamp((String) value)) {
                    return true;
                }
                // A parse failure counts as rejection only when it surfaces as
                // IllegalArgumentException; other exceptions propagate to the caller.
                try {
                    DataConvertorUtils.convertDate(value, null);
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

    private boolean isTimestamp(String value) {
        try {
            Long.parseLong(value);
            return true;
        } catch(NumberFormatException e) {
            return false;
        }
    }

    @Override
    public Object convert(final Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            return value;
        }
        if (value instanceof String) {
            // Example: "1500" becomes new Date(1500), 1.5 seconds after the epoch; a string that
            // parses as a long never reaches convertDate.
            if (isTimestamp((String) value)) {
                return new Date(Long.parseLong((String) value));
            }
            return DataConvertorUtils.convertDate(value, null).orNull();
        }
        throw new IllegalArgumentException("Cannot convert:" + value);
    }

}
