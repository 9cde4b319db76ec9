/*
 * Each test builds a small form object, passes it through copy() or through the template writer
 * and reader, and compares the result with what went in. The preset test also attaches a handler
 * to the Renderers logger and counts the records it logs.
 */
package com.beldetia.ijc.form;

import com.beldetia.ijc.commons.datarequest.api.FieldReference;
import com.beldetia.ijc.form.api.CanvasWidget;
import com.beldetia.ijc.form.api.Grid;
import com.beldetia.ijc.form.api.TableWidget;
import com.beldetia.ijc.form.api.TextBoxWidget;
import com.beldetia.ijc.form.api.Tooltip;
import com.beldetia.ijc.form.api.renderers.Renderers;
import com.beldetia.ijc.form.api.renderers.StructureRenderer;
import com.beldetia.ijc.form.api.renderers.TextArrayRenderer;
import com.beldetia.ijc.form.api.renderers.TextRenderer;
import com.beldetia.ijc.form.readers.ConditionalFormattingTemplateReader;
import com.beldetia.ijc.form.writers.ConditionalFormattingTemplateWriter;
import com.beldetia.ijc.junit.logging.LoggingHandler;
import com.im.ijc.cf.api.CFBin;
import com.im.ijc.cf.api.CFBinSet;
import com.im.ijc.cf.api.CFClassifier;
import com.im.ijc.cf.api.CFFieldType;
import com.im.ijc.cf.api.CFFormatter;
import com.im.ijc.cf.api.CFOperator;

import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dom4j.DocumentException;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Form edge cases: renderer defaults, canvas and grid copies, date conditions and presets.
 */
public class FormEdgeCasesTest {

    /**
     * Shared field reference, used both as a widget field and as a canvas id field.
     */
    private static final FieldReference ID = new FieldReference("E1", "ID");

    @Test
    public void structureRendererKeepsAtomMappingOff() {
        StructureRenderer renderer = new StructureRenderer();
        // False is set explicitly, so the copy must carry the flag and cannot just fall back on a
        // default.
        renderer.setAtomMappingVisible(false);
        TextBoxWidget widget = new TextBoxWidget();
        widget.setField(ID);
        widget.setRenderer(renderer);
        // copy() returns the base widget type, so casts are needed to reach the renderer.
        assertFalse(((StructureRenderer) ((TextBoxWidget) widget.copy()).getRenderer()).isAtomMappingVisible());
    }

    @Test
    public void canvasWithTooltipKeepsIdField() {
        CanvasWidget canvas = new CanvasWidget();
        canvas.setIdField(ID);
        Tooltip tooltip = new Tooltip();
        // The tooltip field differs from the id field, so the copy must keep them apart.
        tooltip.setField(new FieldReference("E1", "TIP"));
        canvas.setTooltip(tooltip);
        assertEquals(ID, ((CanvasWidget) canvas.copy()).getIdField());
    }

    @Test
    public void dateConditionSurvivesSave() throws Exception {
        CFClassifier classifier = CFClassifier.createNewClassifier();
        CFBinSet binSet = classifier.restoreBinSet("old", "BS");
        CFBin bin = binSet.restoreBin("old", "B", CFFormatter.create(null, null, null));
        // The expression set belongs to binSet and takes bin as its default, and its single
        // condition is less than Date(1000).
        classifier.restoreExpressionSet(binSet, "old", CFFieldType.DATE, bin, "ES")
                .addExpression(CFOperator.LESS_THAN, new Object[] {new Date(1000)}, bin);
        CFClassifier read = ConditionalFormattingTemplateReader.read(
                ConditionalFormattingTemplateWriter.write(classifier));
        // The value must come back as an equal Date, not as text or a number.
        assertArrayEquals(new Object[] {new Date(1000)},
                read.getExpressionsSets().get(0).getExpressions().get(0).getValues());
    }

    @Test
    public void gridCopyKeepsTableBorder() {
        Grid grid = new Grid(new TableWidget());
        // A fresh Grid over a TableWidget must equal its own copy.
        assertEquals(grid, grid.copy());
    }

    @Test
    public void presetsAreRead() {
        // The test resource textArrayRenderer_cell.xml is not XML: reading it logs the parse error.
        Logger log = Logger.getLogger(Renderers.class.getName());
        LoggingHandler handler = new LoggingHandler(Level.INFO);
        // The handler collects what Renderers logs during the block.
        log.addHandler(handler);
        try {
            // Although the preset cannot be parsed, a plain new TextArrayRenderer is still
            // returned.
            assertEquals(new TextArrayRenderer(), Renderers.createRendererForTable(TextArrayRenderer.class));
            assertTrue(handler.getLoggedRecords().get(0).getThrown() instanceof DocumentException);
            // the shipped presets: the default text renderer is for widgets, the table one is not
            assertTrue(Renderers.createDefaultRenderer(TextRenderer.class).isForWidget());
            assertFalse(Renderers.createRendererForTable(TextRenderer.class).isForWidget());
            // Only the broken preset logs; the two text renderer presets load without any records.
            assertEquals(1, handler.getLoggedRecords().size());
        } finally {
            // Removed in finally, so the handler never stays on the shared logger after a failure.
            log.removeHandler(handler);
        }
    }
}
