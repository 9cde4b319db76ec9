/*
 * Checks and converts values to Integer, or to Long when the instance is built through
 * newLongConventor, with strings parsed by DataConvertorUtils. The longValue flag is fixed at
 * construction and picks the target type in both methods.
 */
package com.beldetia.ijc.form.convertors;

import com.beldetia.ijc.data.convertors.DataConvertorOptions;
import com.beldetia.ijc.data.convertors.DataConvertorUtils;

public final class IntegerConvertor implements SFDataConvertor {
        private final boolean longValue;
             
    private IntegerConvertor(boolean longValue) {
        this.longValue = longValue;
    }

    public IntegerConvertor() {
        longValue = false;
    }

    /**
     * Options passed to convertInteger that report decimal input as not accepted; the setter
     * ignores its argument, so the answer stays false.
     */
    private static final DataConvertorOptions.Int INT_CONVERTOR_OPTIONS = new DataConvertorOptions.Int() {
        public void setDecimalAccepted(boolean b) {
        }

        public boolean isDecimalAccepted() {
            return false;
        }
    };

    public static IntegerConvertor newLongConventor() {
        return new IntegerConvertor(true);
    }

    @Override
    public boolean checkDataAcceptance(final Object value) {
        // Accepted directly: any Integer, and a Long only in long mode; in int mode a Long is
        // rejected here, although convert below narrows it.
        if (!((value instanceof Integer) || (longValue && value instanceof Long))) {
            if (value instanceof String) {
                try {
                    if(longValue) {
                        // Parsing here is only a trial: the result is discarded, and an
                        // IllegalArgumentException means rejection.
                        DataConvertorUtils.convertLong(value, null);
                    } else {
                        DataConvertorUtils.convertInteger(value, INT_CONVERTOR_OPTIONS);
                    }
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
        // An Integer is returned as is even in long mode, so a long-mode caller can receive either
        // an Integer or a Long.
        if (value instanceof Integer) {
            return value;
        }
        if (value instanceof Long) {
            Long longVal = (Long) value;
            if(longValue) {
                return longVal;
            } else {
                // intValue keeps the low 32 bits, so 5L becomes 5.
                return longVal.intValue();
            }
        }
        if (value instanceof String) {
            if (longValue) {
                return DataConvertorUtils.convertLong(value, null);
            } else {
                return DataConvertorUtils.convertInteger(value, INT_CONVERTOR_OPTIONS);
            }
        }    
        // Any other type, such as Double, is refused.
        throw new IllegalArgumentException("Cannot convert " + value);
    }
}
