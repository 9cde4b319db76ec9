/*
 * Turns a form XML document into a Form. The static read parses the string and delegates to the
 * instance read. That method picks a reader for each widget element through
 * AbstractWidgetReader.getReader, gives it the form version, and clears duplicate ids across the
 * whole widget tree. It then reads script hooks, conditional formatting, scene settings and an
 * optional layout before filling in the Form. Layout readers are found at run time through the
 * global Lookup and chosen by the layout's type attribute.
 */
package com.beldetia.ijc.form.readers;

import com.beldetia.ijc.form.api.AbstractWidget;
import com.beldetia.ijc.form.api.Form;
import com.beldetia.ijc.form.api.FormLayout;
import com.beldetia.ijc.form.api.WidgetContainer;
import com.beldetia.ijc.form.spi.FormLayoutReader;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.im.ijc.cf.api.CFClassifier;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.dom4j.Attribute;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.openide.util.Lookup;

/**
 * Form reader.
 */
public final class FormReader implements ViewReader {

    /** Logger. */
    private static final Logger LOG = Logger.getLogger(FormReader.class.getName());

    /** Default version. */
    private static final int DEFAULT_VERSION = 0;

    /**
     * Reads the form from given xml string.
     *
     * @param xml the xml
     * @return the form
     * @throws DocumentException the document exception
     */
    public static Form read(String xml) throws DocumentException {
        Element rootElement = IjcReaderUtils.getRootElement(xml);
        return new FormReader().read(rootElement);
    }

    @Override
    public Form read(Element rootElement) throws DocumentException {
        // The same version value goes to every widget reader, to getDefaultBorderSize and onto the
        // finished form.
        int formVersion = IjcReaderUtils.pi(rootElement, "version", DEFAULT_VERSION);

        // ------------------------------------------------------------
        // ------ Now check whether the form is OK ------
        // ------------------------------------------------------------
        Element widgetsE = rootElement.element("widgets");
        // A missing widgets element fails with IllegalStateException; an empty one yields a form
        // with no widgets.
        Preconditions.checkState(widgetsE != null, "Form has to have widgets element");

        // Now we read all widgets on the form
        List<Element> widgetEls = widgetsE.elements("widget");
        // One id set is shared by all top-level widgets and, through fixIdDuplicities, by their
        // nested children, so ids are kept unique across the whole tree.
        Set<String> existingIds = Sets.newHashSet();
        List<AbstractWidget> widgets = Lists.newArrayList();

        for (Element widgetEl : widgetEls) {
            AbstractWidgetReader widgetReader = AbstractWidgetReader.getReader(widgetEl);

            AbstractWidget widget = widgetReader.read(widgetEl, formVersion);
            fixIdDuplicities(widget, existingIds);

            widgets.add(widget);
        }

        // Now we have to read all script hooks
        Map.Entry<Map<String, String>, String> scriptHooks = new ScriptHookReader().read(rootElement);
        // The entry's key is a map and its value a string; both go to setScriptHooks unchanged.
        CFClassifier conditionalFormatting = new ConditionalFormattingReader().read(rootElement);

        // Now we read form settings
        String sceneBackColor = IjcReaderUtils.readColorFromRootEl(rootElement, "sceneBackColor");
        int borderSize = IjcReaderUtils.pi(rootElement, "borderSize",
                IjcReaderUtils.getDefaultBorderSize(formVersion));
        boolean internalBorderSpacingOn = IjcReaderUtils.pb(rootElement, "internalBorderSpacingOn", true);

        Form form = new Form();
        readLayout(form, rootElement.element("layout"));
        form.setWidgets(widgets);
        form.setScriptHooks(scriptHooks.getKey(), scriptHooks.getValue());
        // Null means the document had no classifier element, and the form then keeps the
        // conditional formatting a new Form starts with.
        if (conditionalFormatting != null) {
            form.setConditionalFormatting(conditionalFormatting);
        }

        // A null colour is replaced with the default from Form.getDefaultBackgroundColor.
        if (sceneBackColor == null) {
            sceneBackColor = Form.getDefaultBackgroundColor();
        }
        form.setBackgroundColor(sceneBackColor);
        form.setBorderSize(borderSize);
        form.setInternalBorderSpacingOn(internalBorderSpacingOn);

        form.setVersion(formVersion);

        return form;
    }

    /**
     * Scans every FormLayoutReader registered in the default Lookup and returns the first one
     * whose isFor accepts the type. If several accept it, Lookup order decides; if none does, it
     * throws IllegalStateException.
     */
    private static FormLayoutReader getLayoutReader(String layoutType) {
        final Collection<? extends FormLayoutReader> readers =
                Lookup.getDefault().lookupAll(FormLayoutReader.class);
        for (FormLayoutReader reader : readers) {
            if (reader.isFor(layoutType)) {
                return reader;
            }
        }
        throw new IllegalStateException("Cannot find layout reader for " + layoutType);
    }

    /**
     * Without a layout element the form keeps its initial layout. Otherwise every attribute,
     * including type itself, is copied into the map as text, so type="grid" formWidth="800" gives
     * {type=grid, formWidth=800}.
     */
    private static void readLayout(final Form form, final Element layoutEl) {
        if (layoutEl == null) {
            return;
        }
        final String layoutType = IjcReaderUtils.ps(layoutEl, "type");
        final FormLayoutReader layoutReader = getLayoutReader(layoutType);
        final Map<String, Object> params = new HashMap<>();
        final Iterator attrsIter = layoutEl.attributeIterator();
        while (attrsIter.hasNext()) {
            final Attribute attr = (Attribute) attrsIter.next();
            params.put(attr.getName(), attr.getText());
        }
        final FormLayout formLayout = layoutReader.read(params);
        form.setLayout(formLayout);
    }

    /**
     * The first widget carrying an id keeps it, and any later widget with the same id, at any
     * depth, has its id set to null; null ids are never added to the set. For example, ids a, b, a
     * in order end as a, b, null. A container's own id is checked before its children, so each
     * child is compared against its parent and every earlier widget.
     */
    private void fixIdDuplicities(AbstractWidget widget, Set<String> existingIds) {
        String id = widget.getId();
        if (id != null && !existingIds.add(id)) {
            widget.setId(null);
        }

        if (widget.isContainer()) {
            for (AbstractWidget innerWidget : ((WidgetContainer) widget).getWidgets()) {
                fixIdDuplicities(innerWidget, existingIds);
            }
        }
    }
}
