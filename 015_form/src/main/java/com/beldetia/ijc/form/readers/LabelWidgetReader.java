/*
 * Turns a widget element into a LabelWidget. It finds the settings child, lets the base reader
 * fill the common properties, and then reads font, colours, text, alignment codes and an optional
 * embedded image from that settings element.
 */
package com.beldetia.ijc.form.readers;

import com.beldetia.ijc.form.api.AbstractWidget;
import com.beldetia.ijc.form.api.LabelWidget;
import com.beldetia.ijc.form.api.util.TextAlignmentUtils;

import org.dom4j.Element;

final class LabelWidgetReader extends AbstractWidgetReader {

    protected LabelWidgetReader() {
    }

    @Override
    AbstractWidget read(Element widgetEl, final int formVersion) {
        final LabelWidget widget = new LabelWidget();

        Element settingsEl = IjcReaderUtils.getSettingsElement(widgetEl);
        readCommonProperties(widget, widgetEl, settingsEl, formVersion);

        widget.setFont(IjcReaderUtils.readFont(settingsEl, "font"));
        widget.setTextColor(IjcReaderUtils.readColorFromRootEl(settingsEl, "textColor"));
        widget.setBackColor(IjcReaderUtils.readColorFromRootEl(settingsEl, "backColor"));

        widget.setText(settingsEl.attributeValue("text"));

        // The raw integer codes are mapped by TextAlignmentUtils; when the attributes are missing,
        // 4 and 0 are passed as the horizontal and vertical codes.
        widget.setHorizontalAlignment(TextAlignmentUtils.getHorizontalAlignmentForLabelWidget(
                IjcReaderUtils.pi(settingsEl, "horizontalAlignment", 4).intValue()));
        widget.setVerticalAlignment(TextAlignmentUtils.getVerticalAlignmentForLabelWidget(
                IjcReaderUtils.pi(settingsEl, "verticalAlignment", 0).intValue()));

        Element imageEl = settingsEl.element("image");
        if (imageEl != null) {
            widget.setImageName(imageEl.attributeValue("resourceName"));
            widget.setImageContent(getImageContent(imageEl));
        }

        return widget;
    }

    /**
     * Descends through nested image elements to the innermost one and returns its trimmed text, or
     * null when that text is blank; for image/image/image with text " abc " the result is "abc".
     */
    private String getImageContent(Element imageEl) {
        while (true) {
            Element innerImage = imageEl.element("image");
            if (innerImage == null) {
                break;
            }
            imageEl = innerImage;
        }
        String imageContent = imageEl.getTextTrim();
        return imageContent.isEmpty() ? null : imageContent;
    }
}
