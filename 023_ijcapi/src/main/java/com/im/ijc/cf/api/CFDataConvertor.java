/*
 * Base of the per-field-type convertors that CFFieldType.getConvertor gets from the
 * CFDataConvertorFactory.
 */
package com.im.ijc.cf.api;

/**
 * Converts an operand value, such as its stored text, to the value type of a field type.
 */
public abstract class CFDataConvertor {

    protected CFDataConvertor() {
    }

    public abstract Object convert(Object value);
}
