/*
 * Builds a PanelWidget and, recursively, the widgets it contains. Title, colour and title font
 * come from the settings child, while spacing, border size and the child widget list come from the
 * first group under designerHandle/groups. Each inner widget element is handed to the reader
 * picked by AbstractWidgetReader.getReader, with the same formVersion, so nested panels repeat
 * this process.
 */
package com.beldetia.ijc.form.readers;

import com.beldetia.ijc.form.api.AbstractWidget;
import com.beldetia.ijc.form.api.PanelWidget;

import java.util.List;

import org.dom4j.Element;

final class PanelWidgetReader extends AbstractWidgetReader {

    @Override
    AbstractWidget read(Element widgetEl, final int formVersion) {
        Element settingsEl = IjcReaderUtils.getSettingsElement(widgetEl);
        final PanelWidget widget = new PanelWidget();
        readCommonProperties(widget, widgetEl, settingsEl, formVersion);

        widget.setTitle(settingsEl.attributeValue("title"));
        widget.setBackgroundColor(IjcReaderUtils.readColorFromRootEl(settingsEl, "backgroundColor"));
        widget.setTitleFont(IjcReaderUtils.readFont(settingsEl, "titleFont"));

        Element designerHandle = widgetEl.element("designerHandle");
        // Only the first group element is read, and a missing groups element throws
        // NullPointerException.
        Element groupEl = designerHandle.element("groups").element("group");
        widget.setBorderSpacing(IjcReaderUtils.pb(groupEl, "borderSpacing", true));
        // The fallback border size depends on the form version, so the same XML can yield
        // different sizes for different schema versions.
        widget.setPanelBorderSize(IjcReaderUtils.pi(groupEl, "borderSize", IjcReaderUtils.getDefaultBorderSize(formVersion)));

        List<Element> widgetEls = groupEl.element("widgets").elements("widget");
        for (final Element innerWidgetEl : widgetEls) {
            final AbstractWidgetReader widgetReader = AbstractWidgetReader.getReader(innerWidgetEl);
            final AbstractWidget innerWidget = widgetReader.read(innerWidgetEl, formVersion);
            widget.addWidget(innerWidget);
        }
        return widget;
    }
}
