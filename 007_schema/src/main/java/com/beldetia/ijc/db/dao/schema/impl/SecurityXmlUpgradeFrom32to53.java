/*
 * Ends the security XML upgrade chain. It first uses plain substring replacement to rename
 * versioned Spring schema file names to unversioned ones and "ref local" to "ref bean". It then
 * parses the result into a DOM, lets SchemaXmlDocUpgraderFrom32to53 change it, and serializes it
 * back to a string. If parsing or writing fails, only the text renames are kept.
 */
package com.beldetia.ijc.db.dao.schema.impl;

import com.google.common.collect.ImmutableList;
import com.im.df.api.util.xml.XMLUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Upgrader class to upgrade Spring Security DDL from 3.2 version to 5.3.
 */
final class SecurityXmlUpgradeFrom32to53 extends SecurityXMLUpgrader.Upgrader {

    private static final String OLD_SECURITY_VERSIONS = "spring-security-3.2.xsd";
    private static final String OLD_SPRING_VERSIONS = "spring-beans-3.2.xsd";
    private static final String OLD_AOP_VERSION = "spring-aop-3.2.xsd";
    private static final String OLD_TX_VERSION = "spring-tx-3.2.xsd";
    private static final String OLD_CTX_VERSION = "spring-context-3.2.xsd";
    private static final String OLD_UTIL_VERSION = "spring-util-3.2.xsd";
    /**
     * Matched anywhere in the text, so an element such as <ref local="x"/> becomes <ref
     * bean="x"/>.
     */
    private static final String OLD_REF = "ref local";

    private static final String NEW_SECURITY_VERSIONS = "spring-security.xsd";
    private static final String NEW_SPRING_VERSIONS = "spring-beans.xsd";
    private static final String NEW_AOP_VERSION = "spring-aop.xsd";
    private static final String NEW_TX_VERSION = "spring-tx.xsd";
    private static final String NEW_CTX_VERSION = "spring-context.xsd";
    private static final String NEW_UTIL_VERSION = "spring-util.xsd";
    private static final String NEW_REF = "ref bean";

    /**
     * Paired by index with NEW_NAMES; e.g. "spring-beans-3.2.xsd" at position 1 becomes
     * "spring-beans.xsd".
     */
    private static final List<? extends String> OLD_NAMES = ImmutableList.of(
            OLD_SECURITY_VERSIONS,
            OLD_SPRING_VERSIONS,
            OLD_AOP_VERSION,
            OLD_TX_VERSION,
            OLD_CTX_VERSION,
            OLD_UTIL_VERSION,
            OLD_REF
    );

    private static final List<? extends String> NEW_NAMES = ImmutableList.of(
            NEW_SECURITY_VERSIONS,
            NEW_SPRING_VERSIONS,
            NEW_AOP_VERSION,
            NEW_TX_VERSION,
            NEW_CTX_VERSION,
            NEW_UTIL_VERSION,
            NEW_REF
    );

    private static final Logger LOG = Logger.getLogger(SecurityXmlUpgradeFrom32to53.class.getName());

    public SecurityXmlUpgradeFrom32to53() {
        super(OLD_NAMES, NEW_NAMES);
    }

    @Override
    public String upgrade(String xml) {
        // The text renames run first, so the parser and the DOM step see the renamed document.
        String replacedXml = super.upgrade(xml);
        try {
            SchemaXmlDocUpgraderFrom32to53 docUpgrader = new SchemaXmlDocUpgraderFrom32to53(getDoc(replacedXml));
            docUpgrader.upgrade();
            return docUpgrader.writeToString();
        } catch (ParserConfigurationException | SAXException | IOException | TransformerException ex) {
            LOG.log(Level.SEVERE, "It was not possible to fully upgrade to Spring Security 5", ex);
            return replacedXml;
        }
    }

    private Document getDoc(String xml) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory factory = XMLUtils.createDocumentBuilderFactoryInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();
        // The document is parsed from a character stream, so any encoding named in the XML
        // declaration does not change how the text is read.
        Document doc = builder.parse(new InputSource(new StringReader(xml)));
        doc.setXmlStandalone(true);
        return doc;
    }

}
