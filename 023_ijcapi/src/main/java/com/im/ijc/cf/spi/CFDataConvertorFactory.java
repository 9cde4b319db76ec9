/*
 * Service contract that maps each CFFieldType to a convertor; CFFieldType.getConvertor looks it up
 * on every request.
 */
package com.im.ijc.cf.spi;

import com.im.ijc.cf.api.CFDataConvertor;
import com.im.ijc.cf.api.CFFieldType;

/**
 * Service, found through the default Lookup, that gives the convertor for each field type.
 */
public interface CFDataConvertorFactory {

    CFDataConvertor newConvertor(CFFieldType fieldType);
}
