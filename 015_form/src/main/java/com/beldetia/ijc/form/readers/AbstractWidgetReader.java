/*
 * Chooses a widget reader from the factoryId on an element's designerHandle child, and fills the
 * properties that all widget kinds share. getReader maps that id through WidgetTypeId.findType to
 * a concrete reader. Each concrete reader implements read and calls readCommonProperties with the
 * widget element and its settings element. readCommonProperties sets the border size, the id, the
 * first bound field for single-field widgets, the position and size, and the name, border and
 * tooltip from the settings.
 */
package com.beldetia.ijc.form.readers;

import com.beldetia.ijc.form.api.AbstractSingleFieldWidget;
import com.beldetia.ijc.form.api.AbstractWidget;
import com.beldetia.ijc.form.api.Tooltip;
import com.beldetia.ijc.form.api.WidgetTypeId;

import java.util.List;

import org.dom4j.Element;

public abstract class AbstractWidgetReader {

  /**
   * Package-private, so only readers in this package can subclass it.
   */
  AbstractWidgetReader() {
    //just to enable default constructor
  }

  static AbstractWidgetReader getReader(final Element widgetEl) {
    // The element must have a designerHandle child carrying a factoryId attribute.
    final Element designerHandle = widgetEl.element("designerHandle");
    final String widgetTypeId = designerHandle.attributeValue("factoryId");
    final WidgetTypeId type = WidgetTypeId.findType(widgetTypeId);
    return getReader(type);
  }

  /**
   * Seven simple types share EmptyWidgetReader, which is told its type. Any type not listed here
   * returns null, so callers must handle a null reader.
   */
  static AbstractWidgetReader getReader(final WidgetTypeId type) {
    switch (type) {
      case TABLE_WIDGET:
        return new TableWidgetReader();
      case OUTLINE_WIDGET:
        return new TreeTableWidgetReader();
      case MOL_MATRIX_WIDGET:
        return new MolMatrixWidgetReader();
      case SHEET_WIDGET:
        return new SheetWidgetReader();
      case LABEL_WIDGET:
        return new LabelWidgetReader();
      case BUTTON_WIDGET:
        return new ButtonWidgetReader();
      case CANVAS_WIDGET:
        return new CanvasWidgetReader();

      case PANEL_WIDGET:
        return new PanelWidgetReader();
      case TABBED_PANE_WIDGET:
        return new TabbedPaneWidgetReader();

      case CHART_WIDGET:
        return new ChartWidgetReader();

      case CHECKBOX_WIDGET:
      case DATE_PANE_WIDGET:
      case LIST_WIDGET:
      case MOLECULE_PANE_WIDGET:
      case TEXT_AREA_WIDGET:
      case TEXT_FIELD_WIDGET:
      case WEB_BROWSER_WIDGET:
        return new EmptyWidgetReader(type);
      default:
        return null;
    }
  }

  /**
   * formVersion is passed on to readCommonProperties, which uses it to pick the default border
   * size.
   */
  abstract AbstractWidget read(Element widgetEl, int formVersion);


  static void readCommonProperties(final AbstractWidget widget, final Element widgetEl, final Element settingsEl,
      final int formVersion) {

    // When the borderSize attribute is absent, the fallback depends on the form version.
    widget.setBorderSize(IjcReaderUtils.pi(widgetEl, "borderSize",
        IjcReaderUtils.getDefaultBorderSize(formVersion)));

    final Element designerHandleEl = widgetEl.element("designerHandle");
    widget.setId(designerHandleEl.attributeValue("id"));

    // Only the first field element is used. A missing boundFields element or an empty field list
    // leaves the field unset.
    if (widget instanceof AbstractSingleFieldWidget) {
      final Element fieldsElement = designerHandleEl.element("boundFields");
      if (fieldsElement != null) {
        final List<Element> fieldsEls = fieldsElement.elements("field");
        if (fieldsEls.size() > 0) {
          ((AbstractSingleFieldWidget) widget).setField(IjcReaderUtils.readField(fieldsEls.get(0)));
        }
      }
    }


    // Absent coordinates default to 0. With no position element, the widget keeps whatever
    // position and size it already had.
    final Element posEl = widgetEl.element("position");
    if (posEl != null) {
      widget.setPosition(IjcReaderUtils.pi(posEl, "x", 0), IjcReaderUtils.pi(posEl, "y", 0));
      widget.setSize(IjcReaderUtils.pi(posEl, "width", 0), IjcReaderUtils.pi(posEl, "height", 0));
    }

    // A null settings element skips name, border and tooltip. Name and tooltip replace the
    // widget's values only when present, but the border is always set from readBorder.
    if (settingsEl != null) {
      final String name = settingsEl.attributeValue("name");
      if (name != null) {
        widget.setName(name);
      }

      widget.setBorder(IjcReaderUtils.readBorder(settingsEl));

      final Tooltip tooltip = IjcReaderUtils.readTooltip(settingsEl);
      if (tooltip != null) {
        widget.setTooltip(tooltip);
      }
    }

  }

}
