/*
 * Creates a widget of a type fixed at construction and fills in only the properties shared by all
 * widgets. read locates the settings element, creates the instance through createWidget, and
 * passes widget, element, settings and form version to readCommonProperties. For
 * AbstractSingleFieldWidgetWithRenderer subclasses it then reads the renderer from the settings
 * element.
 */
package com.beldetia.ijc.form.readers;

import com.beldetia.ijc.form.api.AbstractSingleFieldWidgetWithRenderer;
import com.beldetia.ijc.form.api.AbstractWidget;
import com.beldetia.ijc.form.api.CheckBoxWidget;
import com.beldetia.ijc.form.api.DateWidget;
import com.beldetia.ijc.form.api.ListWidget;
import com.beldetia.ijc.form.api.MolWidget;
import com.beldetia.ijc.form.api.TextAreaWidget;
import com.beldetia.ijc.form.api.TextBoxWidget;
import com.beldetia.ijc.form.api.WebBrowserWidget;
import com.beldetia.ijc.form.api.WidgetTypeId;

import org.dom4j.Element;

/**
 * <p>Empty widget reader that reads only generic attributes, it could not handle any specific
 * things, this class treats all different widget types in the same way.</p>
 *
 * <p>It returns always empty widget.</p>
 */
final class EmptyWidgetReader extends AbstractWidgetReader {

    /**
     * Selects the concrete class createWidget instantiates; it never changes, so one reader
     * instance serves a single widget type.
     */
    private final WidgetTypeId type;

    EmptyWidgetReader(WidgetTypeId type) {
        this.type = type;
    }

    @Override
    AbstractWidget read(Element widgetEl, int formVersion) {
        Element settingsEl = IjcReaderUtils.getSettingsElement(widgetEl);
        AbstractWidget widget = createWidget();
        readCommonProperties(widget, widgetEl, settingsEl, formVersion);
        if (widget instanceof AbstractSingleFieldWidgetWithRenderer) {
            ((AbstractSingleFieldWidgetWithRenderer) widget).setRenderer(RendererReader.doReadFromParent(settingsEl));
        }
        return widget;
    }

    private AbstractWidget createWidget() {
        // Seven types are mapped here. Any other WidgetTypeId, such as TABLE_WIDGET, falls through
        // the switch to the AssertionError.
        switch (type) {
            case CHECKBOX_WIDGET:
                return new CheckBoxWidget();
            case DATE_PANE_WIDGET:
                return new DateWidget();
            case LIST_WIDGET:
                return new ListWidget();
            case MOLECULE_PANE_WIDGET:
                return new MolWidget();
            case TEXT_AREA_WIDGET:
                return new TextAreaWidget();
            case TEXT_FIELD_WIDGET:
                return new TextBoxWidget();
            case WEB_BROWSER_WIDGET:
                return new WebBrowserWidget();
        }
        throw new AssertionError("Unknown widget type " + type.getTypeId());
    }
}
