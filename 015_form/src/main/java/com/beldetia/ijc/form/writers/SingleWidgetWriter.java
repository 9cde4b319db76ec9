package com.beldetia.ijc.form.writers;

import com.beldetia.ijc.form.api.AbstractWidget;
import com.google.common.base.Preconditions;
import com.jamesmurty.utils.XMLBuilder;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

public final class SingleWidgetWriter {

    private SingleWidgetWriter() {
    }

    /**
     * Writes the given widget into an XML document with a "widgets" root element.
     * @param widget widget to write
     * @return XML string
     * @throws ParserConfigurationException
     * @throws TransformerException
     */
    public static String write(final AbstractWidget widget) throws ParserConfigurationException, TransformerException {

        // A null widget fails here with a NullPointerException instead of inside the writer
        // lookup.
        Preconditions.checkNotNull(widget, "widget cannot be null");

        XMLBuilder builder = XMLBuilder.create("widgets");
        AbstractWidgetWriter writer = AbstractWidgetWriter.getWriter(widget, builder);
        writer.write(widget);

        // builder still refers to the root element because the writer moves only its own b, so the
        // whole document is serialised.
        return builder.asString();

    }
}
