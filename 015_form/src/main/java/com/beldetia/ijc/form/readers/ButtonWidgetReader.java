/*
 * Builds a ButtonWidget from its element. The shared properties come first, then the font, script
 * and text from the settings element.
 */
package com.beldetia.ijc.form.readers;

import com.beldetia.ijc.form.api.AbstractWidget;
import com.beldetia.ijc.form.api.ButtonWidget;

import org.dom4j.Element;

/**
 * Button widget reader class.
 *
 */
class ButtonWidgetReader extends AbstractWidgetReader {


  @Override
  AbstractWidget read(final Element widgetEl, final int formVersion) {
    final ButtonWidget widget = new ButtonWidget();
    final Element settingsEl = IjcReaderUtils.getSettingsElement(widgetEl);
    readCommonProperties(widget, widgetEl, settingsEl, formVersion);

    widget.setFont(IjcReaderUtils.readFont(settingsEl, "font"));

    // Unlike readCommonProperties, these lines need a settings element. Absent script or text
    // attributes give null.
    widget.setScript(settingsEl.attributeValue("script"));
    widget.setText(settingsEl.attributeValue("text"));

    return widget;
  }

}
