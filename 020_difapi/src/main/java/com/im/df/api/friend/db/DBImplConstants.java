/*
 * Sorts implementation type strings by comparing them with prefixed constants. Field types are
 * first split on '#' by DBImplPrivateConstants, so only their field kind counts, while view types
 * are compared whole.
 */
package com.im.df.api.friend.db;

/**
 * Implementation types of views and fields of the database implementation.
 */
public final class DBImplConstants {

    private static final String PREFIX = "IJC_Default_Implementation_v1_";
    private static final String GRID_VIEW = PREFIX + "GridView";
    private static final String CALCULATED_FIELD = PREFIX + "DBCalculatedField";

    private DBImplConstants() {
    }

    /**
     * Whether fields of the type are calculated fields, computing their values with a script over
     * other fields (field kind {@code DBCalculatedField}). Dynamic URL fields, which fill a
     * pattern, are standard fields.
     */
    public static boolean isCalculatedField(String implType) {
        // Example: PREFIX+"DBCalculatedField#"+PREFIX+"DBFloatField" gives true. A null type gives
        // false before reaching getFieldType, which would throw on null.
        return implType != null && CALCULATED_FIELD.equals(DBImplPrivateConstants.getFieldType(implType));
    }

    public static boolean isGridView(String implType) {
        // A null type gives false, since equals(null) is false.
        return GRID_VIEW.equals(implType);
    }
}
