/*
 * Converts forms and grids to and from XML text by delegating to the form and grid readers and
 * writers, and wraps each dom4j DocumentException in an IOException so callers handle one checked
 * exception type. The generic load path parses the text once, takes the root element's qualified
 * name and picks a reader from a fixed map keyed by that name. Only a root whose local name and
 * namespace both match a registered key is read.
 */
package com.beldetia.ijc.form;

import com.beldetia.ijc.form.api.Form;
import com.beldetia.ijc.form.api.Grid;
import com.beldetia.ijc.form.api.View;
import com.beldetia.ijc.form.readers.FormReader;
import com.beldetia.ijc.form.readers.GridReader;
import com.beldetia.ijc.form.readers.IjcReaderUtils;
import com.beldetia.ijc.form.readers.ViewReader;
import com.beldetia.ijc.form.spi.ViewPersister;
import com.beldetia.ijc.form.writers.FormWriter;
import com.beldetia.ijc.form.writers.GridWriter;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.QName;

public final class ViewPersisterXML extends ViewPersister {
    /**
     * Holds the same string as XmlConstants.IJC_NAMESPACE but as a separate literal, so changing
     * one does not change the other, and roots in the old namespace would stop matching the keys
     * below.
     */
    private static final String IJC_FORM_NAMESPACE = "http://informaticsmatters.com/xml/ijc/1.0";

    /**
     * Both scenesettings and formview roots go to a form reader. ImmutableMap.of rejects equal
     * keys, so a duplicate entry here fails when the class is initialised.
     */
    private static final ImmutableMap<QName, ViewReader> REGISTERED_READERS = ImmutableMap.<QName, ViewReader>of(
            QName.get(XmlConstants.SCENE_SETTINGS, IJC_FORM_NAMESPACE), new FormReader(),
            QName.get("formview", IJC_FORM_NAMESPACE), new FormReader(),
            QName.get(XmlConstants.GRID_VIEW_CONFIG, IJC_FORM_NAMESPACE), new GridReader()
    );

    @Override
    public String save(final Form form) throws IOException {
        return FormWriter.write(form);
    }

    @Override
    public Form loadForm(final String content) throws IOException {
        try {
            return FormReader.read(content);
        } catch (DocumentException ex) {
            throw new IOException(ex);
        }
    }

    @Override
    public String save(final Grid grid) throws IOException {
        return GridWriter.write(grid);
    }

    @Override
    public Grid loadGrid(final String content) throws IOException {
        try {
            return GridReader.read(content);
        } catch (DocumentException ex) {
            throw new IOException(ex);
        }
    }

    @Override
    public View load(final String content) throws IOException {
        Element root;
        try {
            root = IjcReaderUtils.getRootElement(content);
        } catch (DocumentException ex) {
            throw new IOException(ex);
        }
        final QName rootElName = root.getQName();
        // Equal QNames need both local name and namespace URI to match, with the prefix ignored,
        // so an un-namespaced gridviewconfig root gets null and the IOException below.
        final ViewReader reader = REGISTERED_READERS.get(rootElName);
        if (reader == null) {
            throw new IOException("Unsupported view config: " + rootElName);
        }
        try {
            return reader.read(root);
        } catch (DocumentException ex) {
            throw new IOException(ex);
        }
    }
}
