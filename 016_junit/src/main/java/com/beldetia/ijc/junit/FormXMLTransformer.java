/*
 * Prepares form XML for comparison in tests: it strips empty default-namespace declarations and
 * then applies a stylesheet bundled as a classpath resource. The result of the transformation is
 * returned as text.
 */
package com.beldetia.ijc.junit;

import com.google.common.base.Charsets;
import com.google.common.io.Resources;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.XMLConstants;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public final class FormXMLTransformer {

    private FormXMLTransformer() {
    }

    /**
     * Removes the empty {@code xmlns} attributes from the XML.
     *
     * @param xml the XML input
     * @return the input XML with all empty {@code xmlns} attributes removed.
     */
    public static String removeXmlnsStrings(String xml) {
        // The pattern has no regex metacharacters, so it matches literally; for example, <a
        // xmlns=""> becomes <a>.
        return xml.replaceAll(" xmlns=\"\"", "");
    }

    public static String transformForTesting(String xml) throws TransformerException, IOException {
        xml = removeXmlnsStrings(xml);
        // The stylesheet is read as UTF-8 from the classpath on every call, and a new transformer
        // is compiled from it each time.
        String xsltS = Resources.toString(FormXMLTransformer.class.getResource("/com/beldetia/ijc/junit/resources/form-view.xslt"), Charsets.UTF_8);
        TransformerFactory tf = createTransformerFactoryInstance();
        Transformer transformer = tf.newTransformer(new StreamSource(new StringReader(xsltS)));

        StringWriter writter = new StringWriter();
        transformer.transform(new StreamSource(new StringReader(xml)), new StreamResult(writter));
        xml = writter.getBuffer().toString();
        return xml;
    }

    private static TransformerFactory createTransformerFactoryInstance() {
        // no access to external DTDs and stylesheets
        TransformerFactory tf = TransformerFactory.newInstance("com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl", FormXMLTransformer.class.getClassLoader());
        // An empty string permits no protocol, so DOCTYPE references and imported or included
        // stylesheets pointing outside the given text fail instead of being fetched.
        tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
        return tf;
    }
}
