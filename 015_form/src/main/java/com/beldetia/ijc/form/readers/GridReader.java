/*
 * Turns a grid view XML document into a Grid that wraps a single TableWidget. The instance read
 * passes the table element and the version to the reader registered for TABLE_WIDGET. It then
 * reads script hooks and conditional formatting from the root as FormReader does, and stores the
 * version on the grid.
 */
package com.beldetia.ijc.form.readers;

import com.beldetia.ijc.form.api.Grid;
import com.beldetia.ijc.form.api.TableWidget;
import com.beldetia.ijc.form.api.WidgetTypeId;
import com.im.ijc.cf.api.CFClassifier;

import java.util.Map;

import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * Grid view reader.
 */
public final class GridReader implements ViewReader {

    /** Default version. */
    private static final int DEFAULT_VERSION = 0;

    /**
     * Reads the grid from given xml string.
     *
     * @param xml the xml
     * @return the grid
     * @throws DocumentException the document exception
     */
    public static Grid read(String xml) throws DocumentException {
        Element rootElement = IjcReaderUtils.getRootElement(xml);
        return new GridReader().read(rootElement);
    }

    @Override
    public Grid read(Element rootElement) throws DocumentException {
        int gridVersion = IjcReaderUtils.pi(rootElement, "version", DEFAULT_VERSION);

        Element tableEl = rootElement.element("table");
        // The reader is chosen by widget type rather than by inspecting the element, so the table
        // element is always read as a table. The cast relies on that reader returning a
        // TableWidget.
        AbstractWidgetReader tableWidgetReader = AbstractWidgetReader.getReader(WidgetTypeId.TABLE_WIDGET);
        TableWidget tableWidget = (TableWidget) tableWidgetReader.read(tableEl, gridVersion);

        // Now we have to read all script hooks
        Map.Entry<Map<String, String>, String> scriptHooks = new ScriptHookReader().read(rootElement);
        CFClassifier conditionalFormatting = new ConditionalFormattingReader().read(rootElement);

        Grid grid = new Grid(tableWidget);

        grid.setScriptHooks(scriptHooks.getKey(), scriptHooks.getValue());
        // Null means the document had no classifier element, so the grid keeps the conditional
        // formatting it was constructed with.
        if (conditionalFormatting != null) {
            grid.setConditionalFormatting(conditionalFormatting);
        }

        grid.setVersion(gridVersion);
        return grid;
    }
}
