/*
 * Pass-through convertor used when no conversion applies: it accepts every value and returns it
 * unchanged.
 */
package com.beldetia.ijc.form.convertors;

public final class NonConvertor implements SFDataConvertor {

    @Override
    public boolean checkDataAcceptance(final Object value) {
        return true;
    }

    @Override
    public Object convert(final Object value) {
        return value;
    }

}
