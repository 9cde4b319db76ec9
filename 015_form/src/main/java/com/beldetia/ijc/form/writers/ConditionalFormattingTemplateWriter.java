/*
 * Serialises one conditional-formatting classifier as a standalone XML document rooted at
 * cftemplate, reusing ConditionalFormattingWriter for the content.
 */
package com.beldetia.ijc.form.writers;

import com.google.common.base.Preconditions;
import com.im.ijc.cf.api.CFClassifier;
import com.jamesmurty.utils.XMLBuilder;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

public final class ConditionalFormattingTemplateWriter {

    private ConditionalFormattingTemplateWriter() {}

    public static String write(CFClassifier classifier)
            throws ParserConfigurationException,
            TransformerException, XPathExpressionException {
        // Null is rejected up front, because ConditionalFormattingWriter would otherwise return
        // without writing and produce an empty template.
        Preconditions.checkNotNull(classifier, "classifier cannot be null");
        XMLBuilder b = XMLBuilder.create("cftemplate");
        ConditionalFormattingWriter cfWriter = new ConditionalFormattingWriter(b);
        // The integrity check inside this call can remove expression sets from the classifier
        // passed in.
        cfWriter.write(classifier);
        b.stripWhitespaceOnlyTextNodes();
        return b.asString();
    }

}
