/*
 * Acceptance rejects only null, and convert does no checking of its own, so every input goes
 * straight to DataConvertorUtils.
 */
package com.beldetia.ijc.form.convertors;

import com.beldetia.ijc.data.convertors.DataConvertorUtils;

/**
 * Produces String: any non-null value is accepted and turned into its text.
 */
public final class TextConvertor implements SFDataConvertor {

    @Override
    public boolean checkDataAcceptance(final Object value) {
        return value != null;
    }

    @Override
    public Object convert(final Object value) {
        // Numbers and dates get the text form of DataConvertorUtils; null stays null.
        return DataConvertorUtils.convertObjectToText(value);
    }
}
