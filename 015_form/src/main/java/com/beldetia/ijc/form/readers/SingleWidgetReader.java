/*
 * Parses a standalone XML string that holds one widget and returns the widget built by the reader
 * that matches the widget element under the root. The widget is always read as form version 2.
 */
package com.beldetia.ijc.form.readers;

import com.beldetia.ijc.form.api.AbstractWidget;
import com.google.common.base.Preconditions;

import java.io.StringReader;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public final class SingleWidgetReader {
    private SingleWidgetReader() {}

    public static AbstractWidget read(String xml) throws DocumentException {
        Preconditions.checkNotNull(xml, "xml cannot be null");
        final SAXReader saxReader = new SAXReader();
        // do not resolve external entities or DTDs
        try {
            saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            throw new DocumentException(e);
        }
        final Document document = saxReader.read(new StringReader(xml));
        final Element rootElement = document.getRootElement();
        final Element widgetElement = rootElement.element("widget");
        // The reader is chosen from the widget element itself, so this method works for any widget
        // kind that getReader can resolve.
        final AbstractWidgetReader widgetReader = AbstractWidgetReader.getReader(widgetElement);
        return widgetReader.read(widgetElement, 2); //read with form version 2
    }
}
