/*
 * Builds JAXP parser and transformer factories with external loading turned off, failing at once
 * when the platform's implementation rejects a setting, and finds child elements in a DOM. Each
 * call returns a new factory, so a caller may configure it further without affecting other
 * callers.
 */
package com.im.df.api.util.xml;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * XML parser and transformer factories that never fetch external DTDs, schemas or stylesheets,
 * and DOM helpers.
 */
public final class XMLUtils {

    private XMLUtils() {
    }

    /**
     * A non-validating, non-namespace-aware factory. DOCTYPE declarations are accepted, but
     * external DTDs are not loaded and entities are not expanded.
     */
    public static DocumentBuilderFactory createDocumentBuilderFactoryInstance() {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // setFeature throws when the parser does not know a feature; turning that into an
        // IllegalStateException stops a factory from being returned without the setting.
        try {
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException ex) {
            throw new IllegalStateException("XML parser lacks a required feature", ex);
        }
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
        factory.setXIncludeAware(false);
        // With expansion off, entity references stay as reference nodes in the tree instead of
        // being replaced by their text.
        factory.setExpandEntityReferences(false);
        return factory;
    }

    public static TransformerFactory createTransformerFactoryInstance() {
        TransformerFactory factory = TransformerFactory.newInstance();
        try {
            // FEATURE_SECURE_PROCESSING turns on the JAXP processing limits for every transformer
            // and template made by this factory.
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        } catch (TransformerConfigurationException ex) {
            throw new IllegalStateException("XML transformer lacks secure processing", ex);
        }
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
        return factory;
    }

    /**
     * The first child element of {@code parent} with the given tag name, or with any name when
     * {@code name} is null; null when there is none.
     */
    public static Element findFirstChild(Node parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            // Text, comment and other non-element nodes are skipped; in a document parsed without
            // namespace awareness, getNodeName is the tag as written, prefix included.
            if (n.getNodeType() == Node.ELEMENT_NODE && (name == null || name.equals(n.getNodeName()))) {
                return (Element) n;
            }
        }
        return null;
    }
}
