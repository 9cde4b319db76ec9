/*
 * Builds a GridFormLayout from string layout attributes; FormReader selects it when the layout
 * type is "grid".
 */
package com.beldetia.ijc.form.readers;

import com.beldetia.ijc.form.layouts.GridFormLayout;
import com.beldetia.ijc.form.spi.FormLayoutReader;

import java.util.Map;

/**
 * SPI service for registering a new layout reader.
 */
public final class GridFormLayoutReader implements FormLayoutReader<GridFormLayout> {

    @Override
    public GridFormLayout read(final Map<String, Object> parameters) {
        // Values arrive as attribute text and are parsed here; rowHeight falls back to 30 and
        // columnsCount to 12 when absent.
        final int rowHeight = parameters.containsKey("rowHeight")
                ? Integer.parseInt((String)parameters.get("rowHeight"))
                : 30;
        final int colsCount = parameters.containsKey("columnsCount")
                ? Integer.parseInt((String)parameters.get("columnsCount"))
                : 12;
        // formWidth has no fallback: if it is absent, parseInt receives null and throws
        // NumberFormatException.
        final int formWidth = Integer.parseInt((String)parameters.get("formWidth"));
        return new GridFormLayout(formWidth, rowHeight, colsCount);
    }

    @Override
    public boolean isFor(final String layoutType) {
        // The match is exact and case-sensitive.
        return "grid".equals(layoutType);
    }
}
