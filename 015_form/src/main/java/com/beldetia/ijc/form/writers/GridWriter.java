/*
 * Serializes a Grid into an XML string rooted at gridviewconfig. The root gets a namespace and a
 * version attribute, then optional conditional formatting, then a table element for the grid's
 * table widget, and last the script hook. One builder is passed from helper writer to helper
 * writer. Each step must leave the builder back on the root before the next one runs, so the order
 * of these steps fixes the order of the sibling elements.
 */
package com.beldetia.ijc.form.writers;

import com.beldetia.ijc.form.api.Grid;
import com.beldetia.ijc.form.api.TableWidget;
import com.im.ijc.cf.api.CFClassifier;
import com.jamesmurty.utils.XMLBuilder;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

public final class GridWriter extends IjcXmlWriter {

    private GridWriter(XMLBuilder b) {
        super(b);
    }

    /**
     * Parser failures from creating the document and transformer failures from serializing it are
     * both wrapped in an IOException, so callers handle one checked exception type.
     */
    public static String write(Grid grid) throws IOException {
        try {
            XMLBuilder b = XMLBuilder.create("gridviewconfig");
            return new GridWriter(b)
                    .doWrite(grid)
                    .asString();
        } catch (ParserConfigurationException | TransformerException ex) {
            throw writingFailed(ex);
        }
    }

    private XMLBuilder doWrite(Grid grid) {
        b = b
            .namespace("http://informaticsmatters.com/xml/ijc/1.0")
            .a("version", toS(1));
        // conditional formatting
        CFClassifier conditionalFormatting = grid.getConditionalFormatting();
        // Conditional formatting is optional; when it is absent, no element is written for it.
        if (conditionalFormatting != null) {
            b = new ConditionalFormattingWriter(b).write(conditionalFormatting);
        }
        // grid
        TableWidget widget = grid.getTableWidget();
        b = b
                .e("table")
                    .a("borderSize", toS(widget.getBorderSize()))
                    .e("designerHandle")
                        .a("factoryId", widget.getTypeId())
                        .a("id", widget.getId());
        // The writer is chosen by the widget's type and gets the builder positioned on
        // designerHandle, so bound fields and settings land under that element. The widget writer
        // moves only its own builder reference, so this writer's b still points at designerHandle
        // afterwards.
        AbstractWidgetWriter widgetWriter = AbstractWidgetWriter.getWriter(widget, b);
        widgetWriter.writeBoundFields(widget.getFields());
        widgetWriter.writeSettings(widget);
        // Climbs from designerHandle past table back to the root, so the script hook becomes a
        // child of gridviewconfig.
        b = b.up(2);
        // write script hook
        b = new ScriptHookWriter(b).write(grid);

        return b;
    }

    private static IOException writingFailed(final Throwable ex) {
        return new IOException("Error while trying to write form view content", ex);
    }

}
