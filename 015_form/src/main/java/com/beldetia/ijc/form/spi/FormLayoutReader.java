/*
 * Builds a form layout from a settings map and reports whether it handles a given layout type.
 */
package com.beldetia.ijc.form.spi;

import com.beldetia.ijc.form.api.FormLayout;

import java.util.Map;

public interface FormLayoutReader<L extends FormLayout> {
    
    L read(Map<String, Object> settings);
    
    boolean isFor(String type);
    
}
