/*
 * One conversion method and a check built on it. The check runs the full conversion and throws the
 * result away.
 */
package com.im.df.api.support;

import com.beldetia.ijc.data.convertors.DataConvertorOptions;

/**
 * Converts values of any kind to the value class of a field.
 */
public interface DFDataConvertor {

    /**
     * The value as the field's value class; null stays null.
     */
    Object convert(Object value, DataConvertorOptions options);

    /**
     * Whether the value can be converted to the field's value class.
     */
    default boolean checkDataAcceptance(Object value, DataConvertorOptions options) {
        try {
            convert(value, options);
            return true;
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }
}
