/*
 * Tells whether a column name is one of the four fixed names that the structure table fills
 * itself.
 */
package com.im.ijcs.api.ddl;

import java.util.Locale;
import java.util.Set;

/**
 * Columns of a structure table that the structure table itself fills: the row id, the structure
 * and the values computed from it.
 */
public final class JChemCols {

    private static final Set<String> COLUMNS = Set.of("CD_ID", "CD_STRUCTURE", "CD_FORMULA", "CD_MOLWEIGHT");

    private JChemCols() {
    }

    /** Whether the column, in any case, is one of the structure table's own columns. */
    public static boolean isJChemColumn(String columnName) {
        // Upper-casing with the English locale keeps matching the same under any default locale;
        // null gives false.
        return columnName != null && COLUMNS.contains(columnName.toUpperCase(Locale.ENGLISH));
    }
}
