/*
 * Contract shared by the convertors: checkDataAcceptance validates a value, and convert produces
 * the target type.
 */
package com.beldetia.ijc.form.convertors;

public interface SFDataConvertor {

    boolean checkDataAcceptance(Object value);

    Object convert(Object value);
}
