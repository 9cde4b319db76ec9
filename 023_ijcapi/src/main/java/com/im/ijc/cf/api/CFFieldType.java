/*
 * Lists the field types an expression set can work on and hands out the matching operand
 * convertor.
 */
package com.im.ijc.cf.api;

import com.im.ijc.cf.spi.CFDataConvertorFactory;

import org.openide.util.Lookup;

/**
 * Type of the field an expression set works on. Stored by constant name.
 */
public enum CFFieldType {
    INTEGER,
    FLOAT,
    TEXT,
    DATE;

    /**
     * A convertor for operand values of this type, from the CFDataConvertorFactory registered in
     * the default Lookup.
     */
    public CFDataConvertor getConvertor() {
        // Looks up the factory on every call. With no factory registered, lookup returns null and
        // this throws NullPointerException.
        return Lookup.getDefault().lookup(CFDataConvertorFactory.class).newConvertor(this);
    }
}
