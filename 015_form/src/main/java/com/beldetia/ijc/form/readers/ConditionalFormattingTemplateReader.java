/*
 * Parses an XML string holding a conditional formatting template and hands its root element to
 * ConditionalFormattingReader. The static read is the only entry point, because the private
 * constructor prevents instances.
 */
package com.beldetia.ijc.form.readers;

import com.google.common.base.Preconditions;
import com.im.ijc.cf.api.CFClassifier;

import java.io.StringReader;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public final class ConditionalFormattingTemplateReader {

    private ConditionalFormattingTemplateReader() {
    }

    public static CFClassifier read(String xml) throws DocumentException {
        Preconditions.checkNotNull(xml, "xml cannot be null");
        // Some could use only the classifier tag, lets wrap the tag then
        if (xml.startsWith("<classifier")) {
            xml = "<cftemplate>" + xml + "</cftemplate>";
        }
        SAXReader saxReader = new SAXReader();
        // Do not resolve external entities or DTDs
        try {
            saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            // A parser that rejects one of these features surfaces as DocumentException, the one
            // checked exception this method declares.
            throw new DocumentException(e.getMessage(), e);
        }
        Document document = saxReader.read(new StringReader(xml));
        ConditionalFormattingReader cfReader = new ConditionalFormattingReader();
        return cfReader.read(document.getRootElement());
    }

}
