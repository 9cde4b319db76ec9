/*
 * Turns a form layout into a map of named settings values.
 */
package com.beldetia.ijc.form.spi;

import com.beldetia.ijc.form.api.FormLayout;

import java.util.Map;

public interface FormLayoutWriter<L extends FormLayout> {
    
    Map<String, Object> write(L layout);
    
}
