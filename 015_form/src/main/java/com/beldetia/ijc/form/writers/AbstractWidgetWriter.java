/*
 * Writes one form widget as a "widget" XML element through the builder b inherited from
 * IjcXmlWriter. getWriter picks a concrete subclass by the widget's runtime type. write then emits
 * the common frame: border size, version, a designerHandle with the factory and widget ids, the
 * bound fields, the subclass's settings and any extra content, and finally the position.
 * Subclasses supply writeSettings and may override writeAfterSettings. Both run while b sits on
 * designerHandle, and both must leave b there again.
 */
package com.beldetia.ijc.form.writers;

import com.beldetia.ijc.commons.datarequest.api.FieldReference;
import com.beldetia.ijc.form.api.AbstractWidget;
import com.beldetia.ijc.form.api.BoxPlotWidget;
import com.beldetia.ijc.form.api.ButtonWidget;
import com.beldetia.ijc.form.api.CanvasWidget;
import com.beldetia.ijc.form.api.HistogramWidget;
import com.beldetia.ijc.form.api.LabelWidget;
import com.beldetia.ijc.form.api.MolMatrixWidget;
import com.beldetia.ijc.form.api.PanelWidget;
import com.beldetia.ijc.form.api.RadarChartWidget;
import com.beldetia.ijc.form.api.ScatterPlotWidget;
import com.beldetia.ijc.form.api.SheetWidget;
import com.beldetia.ijc.form.api.TabbedPaneWidget;
import com.beldetia.ijc.form.api.TableWidget;
import com.beldetia.ijc.form.api.TreeTableWidget;
import com.jamesmurty.utils.XMLBuilder;

import java.util.List;

abstract class AbstractWidgetWriter extends IjcXmlWriter {
    
    static final int WIDGET_CURRENT_VERSION = 1;
    static final int WIDGET_SETTINGS_CURRENT_VERSION = 1;
    
    AbstractWidgetWriter(XMLBuilder b) {
        super(b);
    }
    
    /**
     * The checks run in the order shown and the first match wins, so a widget that is an instance
     * of several of these types gets the earlier writer. A widget matching none of them falls back
     * to EmptyWidgetWriter.
     */
    static AbstractWidgetWriter getWriter(AbstractWidget widget, XMLBuilder b) {
        if (widget instanceof TableWidget) {
            return new TableWidgetWriter(b);
        } else if (widget instanceof TreeTableWidget) {
            return new TreeTableWidgetWriter(b);
        } else if (widget instanceof MolMatrixWidget) {
            return new MolMatrixWidgetWriter(b);
        } else if (widget instanceof SheetWidget) {
            return new SheetWidgetWriter(b);
        } else if (widget instanceof LabelWidget) {
            return new LabelWidgetWriter(b);
        } else if (widget instanceof ButtonWidget) {
            return new ButtonWidgetWriter(b);
        } else if (widget instanceof CanvasWidget) {
            return new CanvasWidgetWriter(b);
        } else if (widget instanceof PanelWidget) {
            return new PanelWidgetWriter(b);
        } else if (widget instanceof TabbedPaneWidget) {
            return new TabbedPaneWidgetWriter(b);
        } else if (widget instanceof BoxPlotWidget) {
            return new BoxPlotWidgetWriter(b);
        } else if (widget instanceof HistogramWidget) {
            return new HistogramWidgetWriter(b);
        } else if (widget instanceof RadarChartWidget) {
            return new RadarChartWidgetWriter(b);
        } else if (widget instanceof ScatterPlotWidget) {
            return new ScatterPlotWidgetWriter(b);
        } else {
            return new EmptyWidgetWriter(b);
        }
    }
    
    /**
     * b is reassigned at every e and up, so it always points at the current element; the three up
     * calls leave b on the element that was current when write was called.
     */
    final void write(AbstractWidget widget) {
        b = b.e("widget");
        aDefault("borderSize", widget.getBorderSize(), 5);
        b.a("version", toS(WIDGET_CURRENT_VERSION));
        b = b.e("designerHandle")
                .a("factoryId", widget.getTypeId())
                .a("id", widget.getId());
        // Bound fields, settings and after-settings content are all nested inside designerHandle,
        // in this order.
        writeBoundFields(widget.getFields());
        writeSettings(widget);
        writeAfterSettings(widget);
        // Closes designerHandle, which is why writeSettings and writeAfterSettings must end on it.
        b = b.up();
        b = b.e("position");
        // Coordinates and size are passed with 0 as their default value.
        aDefault("x", widget.getX(), 0);
        aDefault("y", widget.getY(), 0);
        aDefault("height", widget.getHeight(), 0);
        aDefault("width", widget.getWidth(), 0);
        b = b.up();
        b = b.up();
    }
    
    /**
     * An empty list writes nothing at all, so no empty boundFields element appears; otherwise
     * fieldE is called for each reference in list order, all inside one boundFields element.
     */
    void writeBoundFields(List<? extends FieldReference> boundFields) {
        if (!boundFields.isEmpty()) {
            b = b.e("boundFields");
            for (FieldReference field : boundFields) {
                fieldE(field);
            }
            b = b.up();
        }
    }
    
    /**
     * Subclasses call this from inside their own settings element; it writes the name, border and
     * tooltip through the IjcXmlWriter helpers.
     */
    void writeCommonProperties(AbstractWidget widget) {
        nameA(widget.getName());
        borderE(widget.getBorder());
        tooltipE(widget.getTooltip());
    }
    
    /**
     * Must open its elements below designerHandle and close all of them again, because write calls
     * up once afterwards, expecting b to be back on designerHandle.
     */
    abstract void writeSettings(AbstractWidget widget);
    
    void writeAfterSettings(AbstractWidget widget) {
        // do nothing
    }
    
}
