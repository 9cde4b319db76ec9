/*
 * Converts a grid layout into a settings map that leaves out row height 30 and column count 12, so
 * only values that differ from these are stored, while form width is always included.
 */
package com.beldetia.ijc.form.writers;

import com.beldetia.ijc.form.layouts.GridFormLayout;
import com.beldetia.ijc.form.spi.FormLayoutWriter;

import java.util.HashMap;
import java.util.Map;

public class GridFormLayoutWriter implements FormLayoutWriter<GridFormLayout> {

    @Override
    public Map<String, Object> write(GridFormLayout formLayout) {
        // For row height 30, 12 columns and width 1000 the result is just {formWidth=1000}; with
        // 40 and 12 it becomes {rowHeight=40, formWidth=1000}.
        Map<String, Object> result = new HashMap<>();
        int rowHeight = formLayout.getRowHeight();
        if (rowHeight != 30) {
            result.put("rowHeight", rowHeight);
        }
        int columnsCount = formLayout.getColumnsCount();
        if (columnsCount != 12) {
            result.put("columnsCount", columnsCount);
        }
        int formWidth = formLayout.getFormWidth();
        result.put("formWidth", formWidth);
        return result;
    }
    
}
