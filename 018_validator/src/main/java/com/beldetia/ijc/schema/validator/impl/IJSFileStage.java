/*
 * Validates an IJS file, an XML properties document, through four critical steps that run in
 * order. execute stores the file and its absolute path in fields that the steps read. The header
 * step reads the file as UTF-8 and checks its prologue and properties DOCTYPE. The XML step parses
 * its String input and rejects a document with no entries or with a repeated key. The last step
 * loads the String input as Properties and requires schema.id and schema.name. The stage value
 * pairs the file with the value of the last recorded step result.
 */
package com.beldetia.ijc.schema.validator.impl;

import com.beldetia.ijc.schema.validator.api.AbstractStage;
import com.beldetia.ijc.schema.validator.api.AbstractStep;
import com.beldetia.ijc.schema.validator.api.ElementResult;
import com.beldetia.ijc.schema.validator.api.StageResult;
import com.beldetia.ijc.schema.validator.api.StepResult;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Stage for validating the IJS file.
 */
public class IJSFileStage extends AbstractStage<File> {
    private static final Logger LOG = Logger.getLogger(IJSFileStage.class.getName());
    /**
     * Set by execute before runSteps. The FileExists check and the header read depend on it.
     */
    private File ijsFile;
    /**
     * Absolute form of ijsFile, used both for reading and in every message.
     */
    private String ijsPath;

    /**
     * Creates the steps for this Stage.
     * @param name Name of the Stage.
     */
    public IJSFileStage(String name) {
        super(name);
        initSteps();
    }

    private void initSteps() {
        addStep(new FileExists("File exists", true));
        addStep(new CorrectXMLHeader("Correct XML header and DOCTYPE", true));
        // Declared AbstractStep<String>, like the next step, and works on its String input rather
        // than re-reading the file.
        addStep(new ReadAndValidateXML("XML is readable and valid", true));
        addStep(new ReadAndValidateProps("Properties can be read and are valid", true));
    }

    /**
     * Runs the steps for this Stage.
     * @return Results of the Stage.
     */
    @Override
    public StageResult execute() {
        ijsFile = getInput();
        ijsPath = ijsFile.getAbsolutePath();
        List<StepResult> results = new ArrayList<>();
        ElementResult.Type type = runSteps(results);
        StepResult lastResult = results.get(results.size() - 1);
        String message = getResultMessage(type, lastResult, "IJS file '" + ijsPath + "' is valid", "IJS file '" + ijsPath + "' is not valid");
        // When the props step produced the last result, its value is the loaded Properties.
        // Otherwise it is the value of whichever step reported last.
        return new SimpleStageResult(type, message, List.of(ijsFile, lastResult.getValue()), results);
    }

    private class FileExists extends AbstractStep<Void> {

        public FileExists(String name, boolean critical) {
            super(name, critical);
        }

        @Override
        public StepResult execute() {
            if (ijsFile.exists()) {
                return SimpleStepResult.successResult("File '" + ijsPath + "' exists", ijsFile);
            }
            return SimpleStepResult.failResult("File '" + ijsPath + "' does not exist", ijsFile);
        }
    }

    private class CorrectXMLHeader extends AbstractStep<Void> {

        public CorrectXMLHeader(String name, boolean critical) {
            super(name, critical);
        }

        @Override
        public StepResult execute() {
            String content;
            try {
                // The whole file is decoded as UTF-8, whatever the XML declaration says. An
                // unreadable file yields a FAILURE result carrying the path.
                content = new String(Files.readAllBytes(Paths.get(ijsPath)), StandardCharsets.UTF_8);
            } catch (IOException ex) {
                String msg = "Could not read '" + ijsPath + "': ";
                LOG.log(Level.INFO, msg, ex);
                return new SimpleStepResult(ElementResult.Type.FAILURE, msg + ex.getMessage(), ijsPath);
            }
            // An exact prefix match, so a leading byte-order mark or whitespace fails the check.
            // Only the text up to the encoding attribute is compared.
            if (!content.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"")) {
                return new SimpleStepResult(ElementResult.Type.FAILURE, "XML header not found", content);
            }
            // The DOCTYPE may appear anywhere in the content. On success the whole content becomes
            // this step's value.
            if (!content.contains("<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">")) {
                return new SimpleStepResult(ElementResult.Type.FAILURE, "DOCTYPE doesn't exist", content);
            }
            return new SimpleStepResult(ElementResult.Type.SUCCESS, "IJS header is correct", content);
        }
    }

    private class ReadAndValidateXML extends AbstractStep<String> {

        public ReadAndValidateXML(String name, boolean critical) {
            super(name, critical);
        }

        @Override
        public StepResult execute() {
            String content = getInput();
            DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
            DocumentBuilder builder;
            Document xml;
            try {
                // The DOCTYPE is required, so only external DTDs and entities are switched off
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setExpandEntityReferences(false);
                builder = factory.newDocumentBuilder();
                // The string is re-encoded as UTF-8, matching the declaration checked in the
                // header step.
                xml = builder.parse(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
            } catch (ParserConfigurationException | SAXException | IOException ex) {
                String msg = "Could not parse XML: ";
                LOG.log(Level.INFO, msg, ex);
                return new SimpleStepResult(ElementResult.Type.FAILURE, msg + ex.getMessage(), content);
            }
            XPath xPath = XPathFactory.newInstance().newXPath();
            NodeList nodeList;
            try {
                // The path is absolute, so entries count only if the root element is properties
                // and they are its direct children.
                nodeList = (NodeList) xPath.evaluate("/properties/entry", xml.getDocumentElement(), XPathConstants.NODESET);
            } catch (XPathExpressionException ex) {
                String msg = "No properties found: ";
                LOG.log(Level.INFO, msg, ex);
                return new SimpleStepResult(ElementResult.Type.FAILURE, msg + ex.getMessage(), content);
            }
            int length = nodeList.getLength();
            // A well-formed document without any entry elements still fails.
            if (length == 0) {
                return new SimpleStepResult(ElementResult.Type.FAILURE, "No properties found", content);
            }
            List<String> keys = new ArrayList<>();
            for (int i = 0; i < length; i++) {
                Node item = nodeList.item(i);
                // The instanceof check skips any non-Element node before the key attribute is
                // read.
                if (item instanceof Element) {
                    Element elem = (Element) item;
                    String key = elem.getAttribute("key");
                    // A linear search over the keys seen so far. The first repeated key stops the
                    // step.
                    if (keys.contains(key)) {
                        return new SimpleStepResult(ElementResult.Type.FAILURE, "Duplicate key '" + key + "' found", content);
                    }
                    keys.add(key);
                }
            }
            return new SimpleStepResult(ElementResult.Type.SUCCESS, "IJS XML is readable and valid", content);
        }
    }

    private class ReadAndValidateProps extends AbstractStep<String> {

        public ReadAndValidateProps(String name, boolean critical) {
            super(name, critical);
        }

        @Override
        public StepResult execute() {
            String content = getInput();
            Properties props = new Properties();
            try (InputStream is = new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8))) {
                // loadFromXML parses the same content again, this time into a Properties object.
                // An IOException is reported as a failure together with the content.
                props.loadFromXML(is);
            } catch (IOException ex) {
                return SimpleStepResult.failResult("Could not read XML as properties", ex, content);
            }
            String schemaId = props.getProperty("schema.id");
            // Both schema.id and schema.name are required. The first one missing fails the step,
            // with the loaded Properties as its value.
            if (schemaId == null) {
                return new SimpleStepResult(ElementResult.Type.FAILURE, "Schema ID must be specified", props);
            }
            String schemaName = props.getProperty("schema.name");
            if (schemaName == null) {
                return new SimpleStepResult(ElementResult.Type.FAILURE, "Schema name must be specified", props);
            }
            // The loaded Properties become the value of this final step.
            return new SimpleStepResult(ElementResult.Type.SUCCESS, "IJS properties are readable and valid", props);
        }
    }
}
