/*
 * Tests view persistence using XML resources read through IJCTestCase. A view is loaded, saved and
 * loaded again; the two XML texts are compared after FormXMLTransformer prepares both, and the
 * reloaded view is compared with the first. Copies of a form and its widgets must equal their
 * originals. Conditional formatting templates must give the same text after a write, a read and a
 * second write.
 */
package com.beldetia.ijc.form;

import com.beldetia.ijc.form.api.AbstractWidget;
import com.beldetia.ijc.form.api.Form;
import com.beldetia.ijc.form.api.Grid;
import com.beldetia.ijc.form.api.View;
import com.beldetia.ijc.form.api.util.WidgetsCollection;
import com.beldetia.ijc.form.readers.ConditionalFormattingTemplateReader;
import com.beldetia.ijc.form.writers.ConditionalFormattingTemplateWriter;
import com.beldetia.ijc.junit.FormXMLTransformer;
import com.beldetia.ijc.junit.IJCTestCase;
import com.im.ijc.cf.api.CFBin;
import com.im.ijc.cf.api.CFBinSet;
import com.im.ijc.cf.api.CFClassifier;
import com.im.ijc.cf.api.CFFieldType;
import com.im.ijc.cf.api.CFFormatter;

import java.io.IOException;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Load, save and copy of views, and conditional formatting templates.
 */
public class ViewPersistenceTest extends IJCTestCase {

    /**
     * Reads the file from the form folder, checks the concrete View class that load picked, then
     * compares the saved XML with the source and the reloaded view with the loaded one.
     */
    private void assertLoadSaveLoad(String file, Class<? extends View> type) throws Exception {
        String xml = getDataFileContent("form/" + file);
        View view = View.load(xml);
        assertEquals(type, view.getClass());
        String saved = view.save();
        // Both sides are transformed the same way before the XML comparison.
        ijcAssertXMLEquals(FormXMLTransformer.transformForTesting(xml),
                FormXMLTransformer.transformForTesting(saved), false);
        // Equal views after the reload show that saving loses nothing the view compares.
        assertEquals(view, View.load(saved));
    }

    @Test
    public void formSurvivesLoadSaveLoad() throws Exception {
        assertLoadSaveLoad("form.xml", Form.class);
    }

    @Test
    public void gridSurvivesLoadSaveLoad() throws Exception {
        assertLoadSaveLoad("grid.xml", Grid.class);
    }

    @Test
    public void copiesViewAndEachWidget() throws Exception {
        Form form = Form.load(getDataFileContent("form/form.xml"));
        assertEquals(form, form.copy());
        // Every widget found in the form, nested ones included, is copied and compared.
        for (AbstractWidget widget : WidgetsCollection.from(form)) {
            assertEquals(widget, widget.copy());
        }
    }

    @Test
    public void rootOutsideViewNamespaceIsUnsupported() {
        try {
            // A root element outside the view namespace makes load throw an IOException.
            View.load("<scenesettings version=\"2\"><widgets/></scenesettings>");
            fail();
        } catch (IOException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().startsWith("Unsupported view config"));
        }
    }

    @Test
    public void templateRoundTripAlsoFromBareClassifier() throws Exception {
        CFClassifier classifier = Grid.load(getDataFileContent("form/grid.xml")).getConditionalFormatting();
        String template = ConditionalFormattingTemplateWriter.write(classifier);
        assertEquals(template, ConditionalFormattingTemplateWriter.write(
                ConditionalFormattingTemplateReader.read(template)));
        // Keeps only the classifier element, from <classifier up to just before </cftemplate>.
        // Reading it must give the same template as reading the full document.
        String bare = template.substring(template.indexOf("<classifier"), template.indexOf("</cftemplate>"));
        assertEquals(template, ConditionalFormattingTemplateWriter.write(
                ConditionalFormattingTemplateReader.read(bare)));
    }

    @Test
    public void templateWriterDropsExpressionSetWithForeignDefaultBin() throws Exception {
        CFClassifier classifier = CFClassifier.createNewClassifier();
        // Two bin sets are built: A with bin A1, and B with bin B1.
        CFBinSet a = classifier.restoreBinSet("a", "A");
        CFBin inA = a.restoreBin("a1", "A1", CFFormatter.create(null, null, null));
        CFBin inB = classifier.restoreBinSet("b", "B").restoreBin("b1", "B1", CFFormatter.create(null, null, null));
        classifier.restoreExpressionSet(a, "ok", CFFieldType.TEXT, inA, "OK");
        // This expression set belongs to A, but its default bin comes from B.
        classifier.restoreExpressionSet(a, "bad", CFFieldType.TEXT, inB, "BAD");

        CFClassifier read = ConditionalFormattingTemplateReader.read(
                ConditionalFormattingTemplateWriter.write(classifier));
        // The classifier already holds only one expression set after both restore calls, and the
        // template read back also holds only one.
        assertEquals(1, classifier.getExpressionsSets().size());
        assertEquals(1, read.getExpressionsSets().size());
        // The set that remains is the one whose default bin belongs to its own bin set.
        assertEquals("OK", read.getExpressionsSets().get(0).getId());
    }
}
