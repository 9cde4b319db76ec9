/*
 * Contract for building a View from a parsed root XML element.
 */
package com.beldetia.ijc.form.readers;

import com.beldetia.ijc.form.api.View;

import org.dom4j.DocumentException;
import org.dom4j.Element;

public interface ViewReader {
    View read(Element rootEl) throws DocumentException;
}
