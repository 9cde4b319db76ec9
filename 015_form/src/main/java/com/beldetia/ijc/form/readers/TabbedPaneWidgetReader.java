/*
 * Reads a tabbed pane widget. After the common properties and tab settings, each group under the
 * designer handle becomes a PanelWidget tab, in document order. Widgets inside a group are read by
 * whichever reader getReader picks for them, using the same form version, so nested containers are
 * read recursively.
 */
package com.beldetia.ijc.form.readers;

import com.beldetia.ijc.form.api.AbstractWidget;
import com.beldetia.ijc.form.api.PanelWidget;
import com.beldetia.ijc.form.api.TabbedPaneWidget;

import java.util.List;

import org.dom4j.Element;

final class TabbedPaneWidgetReader extends AbstractWidgetReader {

    @Override
    AbstractWidget read(Element widgetEl, int formVersion) {
        Element settingsEl = IjcReaderUtils.getSettingsElement(widgetEl);

        // create panel
        TabbedPaneWidget widget = new TabbedPaneWidget();
        readCommonProperties(widget, widgetEl, settingsEl, formVersion);

        if (settingsEl != null) {
            // tabsPlacement
            String tabsPlacement = settingsEl.attributeValue("tabsPlacement");
            if (tabsPlacement != null) {
                // Integer.parseInt throws NumberFormatException on a non-numeric value, and that
                // exception escapes this method. An absent attribute leaves the widget's default.
                widget.setTabsPlacement(Integer.parseInt(tabsPlacement));
            }

            // tabsLayout
            String tabsLayout = settingsEl.attributeValue("tabsLayout");
            if (tabsLayout != null) {
                widget.setTabsLayout(Integer.parseInt(tabsLayout));
            }
        }

        widget.setTitleFont(IjcReaderUtils.readFont(settingsEl, "titleFont"));

        // process all groups as sub panels
        List<Element> groupsEl = widgetEl.element("designerHandle")
                                         .element("groups")
                                         .elements("group");
        for (Element groupEl : groupsEl) {
            PanelWidget panel = new PanelWidget();
            panel.setTitle(groupEl.attributeValue("groupName"));
            // borderSpacing defaults to true when the group omits it.
            panel.setBorderSpacing(IjcReaderUtils.pb(groupEl, "borderSpacing", true));
            // The border size fallback depends on formVersion, so a group without borderSize gets
            // the default for the form's version.
            panel.setBorderSize(IjcReaderUtils.pi(groupEl, "borderSize",
                    IjcReaderUtils.getDefaultBorderSize(formVersion)));
            panel.setBackgroundColor(IjcReaderUtils.readColorAttr(groupEl, "backgroundColor"));

            // process all widgets on panel
            List<Element> widgetEls = groupEl.element("widgets")
                                             .elements("widget");
            for (Element innerWidgetEl : widgetEls) {
                // The reader is picked for each inner element, so a tab can hold any widget kind,
                // including another tabbed pane.
                AbstractWidgetReader widgetReader = AbstractWidgetReader.getReader(innerWidgetEl);
                AbstractWidget innerWidget = widgetReader.read(innerWidgetEl, formVersion);
                panel.addWidget(innerWidget);
            }

            // add panel to tabbedPane
            widget.addTab(panel);
        }

        return widget;
    }
}
