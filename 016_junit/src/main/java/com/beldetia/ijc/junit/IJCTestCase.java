package com.beldetia.ijc.junit;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;

import junit.framework.AssertionFailedError;

import org.custommonkey.xmlunit.XMLAssert;
import org.custommonkey.xmlunit.XMLUnit;
import org.junit.Assert;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.rules.TestRule;
import org.xml.sax.SAXException;

/**
 * Base class for test cases in IJC
 * 
 */
public abstract class IJCTestCase {
    /**
     * Always catches the exceptions from the other threads and displays helpful
     * messages
     */
    @Rule
    public final TestRule catchAll = new CatchAllExceptionsRule();
    
    /**
     * Gets the data file for the test under the "data" directory. The "data" directory is
     * a sibling of the code location of the test class; if it does not exist,
     * "../src/test/data" relative to that parent is used.
     * 
     * @param pathInDataDir
     * @return the file under the data directory, which may not exist
     */
    protected File getDataFile(String pathInDataDir) {
        return getDataFile(getClass(), pathInDataDir);
    }
    
    public static File getDataFile(Class<?> clazz, String pathInDataDir) {
        return new File(getDataDirectory(clazz), pathInDataDir);
    }
    
    /**
     * Gets the content of the data file for the test somewhere under the "data" directory.
     * @param pathInDataDir
     * @return UTF8 string of the content
     * @throws IOException 
     */
    protected String getDataFileContent(String pathInDataDir) throws IOException {
        return getDataFileContent(getClass(), pathInDataDir);
    }
    
    public static String getDataFileContent(Class<?> clazz, String pathInDataDir) throws IOException {
        File file = getDataFile(clazz, pathInDataDir);
        return Files.asCharSource(file, Charsets.UTF_8).read();
    }
    
    /**
     * For example, with classes in target/test-classes this looks for target/data, then
     * target/../src/test/data. Only file: code locations work, and any other URL raises an Error.
     * If neither directory exists, the assertion fails the test.
     */
    private static File getDataDirectory(Class<?> clazz) {
        URL codebase = clazz.getProtectionDomain().getCodeSource().getLocation();
        if (! codebase.getProtocol().equals("file")) {
            throw new Error("Cannot find data directory from " + codebase);
        }
        try {
            File dataDir = new File(new File(codebase.toURI()).getParentFile(), "data");
            if (!dataDir.exists()) {
                dataDir = new File(new File(codebase.toURI()).getParentFile(), "../src/test/data");
            }
            Assert.assertTrue("data directory found", dataDir.exists());
            return dataDir;
        } catch (URISyntaxException x) {
            throw new Error(x);
        }
    }

    /**
     * Set the system property {@code -Dignore.random.failures=true} to skip the test.
     */
    public static void markRandomlyFails() {
        // Boolean.getBoolean is true only for the value "true", ignoring case. Any other value, or
        // no property at all, lets the test run.
        Assume.assumeTrue(! Boolean.getBoolean("ignore.random.failures"));
    }

    protected void ijcAssertXMLEquals(final String expected, final String actual, boolean dumpXMLIntoFiles)
            throws IOException, SAXException {

        // XMLUnit settings are static and shared by all tests, so the previous values are saved
        // here and restored in finally.
        final boolean ignoreWhitespace = XMLUnit.getIgnoreWhitespace();
        final boolean ignoreAttributeOrder = XMLUnit.getIgnoreAttributeOrder();
        try {
            XMLUnit.setIgnoreWhitespace(true);
            XMLUnit.setIgnoreAttributeOrder(true);
            XMLAssert.assertXMLEqual(expected, actual);

        } catch (final AssertionFailedError afe) {
            // Only a failed comparison dumps files; a SAXException from parsing propagates without
            // them. The temp files are left in place so they can be compared by hand.
            if (dumpXMLIntoFiles) {
                final File exptectedFile = File.createTempFile("ijc-xmlunit-equality-expected-", ".xml");
                Files.write(expected, exptectedFile, Charsets.UTF_8);

                final File actualFile = File.createTempFile("ijc-xmlunit-equality-actual-", ".xml");
                Files.write(actual, actualFile, Charsets.UTF_8);

                System.out.println("DEBUG: run diff like:\n  gvim -d " + exptectedFile + " " + actualFile);
            }

            // Rethrown unchanged so that the original failure message is kept.
            throw afe;
        } finally {
            XMLUnit.setIgnoreWhitespace(ignoreWhitespace);
            XMLUnit.setIgnoreAttributeOrder(ignoreAttributeOrder);
        }
    }
}
