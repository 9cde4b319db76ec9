/*
 * Names the dataset a chart can draw from and maps text back to a constant.
 */
package com.beldetia.ijc.form.api;

public enum DatasetType {
    CURRENT_RESULTS,
    SELECTION,
    NONE,
    ALL;

    public static DatasetType getDatasetType(String value) {
        // Matching is exact and case-sensitive. Unknown text gives NONE, and a null value makes
        // the switch throw NullPointerException.
        switch (value) {
            case "SELECTION":
                return SELECTION;
            case "CURRENT_RESULTS":
                return CURRENT_RESULTS;
            case "ALL":
                return ALL;
            default:
                return NONE;
        }
    }
}
