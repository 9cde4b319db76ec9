/*
 * Builds a CanvasWidget from its element. It reads the shared properties, takes the first bound
 * field as the id field, then copies config, event handler, script and title strings from the
 * settings element.
 */
package com.beldetia.ijc.form.readers;

import com.beldetia.ijc.form.api.AbstractWidget;
import com.beldetia.ijc.form.api.CanvasWidget;

import java.util.List;

import org.dom4j.Element;

/**
 * Canvas widget reader class.
 *
 */
class CanvasWidgetReader extends AbstractWidgetReader {


  @Override
  AbstractWidget read(final Element widgetEl, final int formVersion) {
    final CanvasWidget widget = new CanvasWidget();
    final Element settingsEl = IjcReaderUtils.getSettingsElement(widgetEl);
    readCommonProperties(widget, widgetEl, settingsEl, formVersion);
    readBoundIdField(widget, widgetEl);
    widget.setConfig(settingsEl.attributeValue("config"));
    widget.setEventHandler(settingsEl.attributeValue("eventHandler"));
    widget.setScript(settingsEl.attributeValue("script"));
    widget.setTitle(settingsEl.attributeValue("title"));

    return widget;
  }

  /**
   * Uses the same boundFields lookup as readCommonProperties but stores the result as the canvas
   * id field. Only the first field counts, and a missing or empty list leaves the id field unset.
   */
  private static void readBoundIdField(final CanvasWidget canvas, final Element widgetEl) {
    final Element designerHandleEl = widgetEl.element("designerHandle");

    final Element fieldsElement = designerHandleEl.element("boundFields");
    if (fieldsElement != null) {
      final List<Element> fieldsEls = fieldsElement.elements("field");
      if (!fieldsEls.isEmpty()) {
        canvas.setIdField(IjcReaderUtils.readField(fieldsEls.get(0)));
      }
    }

  }


}
