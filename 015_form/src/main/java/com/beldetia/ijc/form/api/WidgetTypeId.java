/*
 * Pairs each widget kind with the string id used to look it up, and findType turns an id back into
 * its constant.
 */
package com.beldetia.ijc.form.api;

/**
 * Widgets supported by view.
 */
public enum WidgetTypeId {
    TEXT_FIELD_WIDGET("textFieldWidgetFactory"),
    UNKNOWN_WIDGET("unknownWidget"),
    TEXT_AREA_WIDGET("textAreaWidgetFactory"),
    LIST_WIDGET("listWidgetFactory"),
    TABLE_WIDGET("tableWidgetFactory"),
    MOLECULE_PANE_WIDGET("moleculePaneWidgetFactory"),
    MOL_MATRIX_WIDGET("molGridPaneWidgetFactory"),
    SHEET_WIDGET("sheetWidgetFactory"),
    LABEL_WIDGET("labelWidgetFactory"),
    BUTTON_WIDGET("buttonWidgetFactory"),
    CANVAS_WIDGET("canvasWidgetFactory"),
    CHECKBOX_WIDGET("checkboxWidgetFactory"),
    DATE_PANE_WIDGET("datePaneWidgetFactory"),
    WEB_BROWSER_WIDGET("webBrowserWidgetFactory"),
    TABBED_PANE_WIDGET("tabbedPaneWidgetFactory"),
    PANEL_WIDGET("panelWidgetFactory"),
    OUTLINE_WIDGET("outlineWidgetFactory"),
    CHART_WIDGET("chartWidgetFactory"),
    /**
     * This id begins with a capital letter, and since findType compares exactly, lookups must use
     * this exact spelling.
     */
    JS_WIDGET("JavaScriptWidgetFactory");

    private final String widgetTypeId;

    /**
     * Scans all constants with a case-sensitive match. An unmatched id, null included, yields
     * UNKNOWN_WIDGET instead of throwing, while findType("outlineWidgetFactory") gives
     * OUTLINE_WIDGET.
     */
    public static WidgetTypeId findType(String typeId) {
        for (WidgetTypeId widgetType : values()) {
            if (widgetType.getTypeId().equals(typeId)) {
                return widgetType;
            }
        }
        return UNKNOWN_WIDGET;
    }

    WidgetTypeId(String widgetTypeId) {
        this.widgetTypeId = widgetTypeId;
    }

    public String getTypeId() {
        return widgetTypeId;
    }
}
