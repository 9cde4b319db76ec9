/*
 * Holds two free-form strings, config and eventHandler, under the type id canvasCellRenderer. It
 * has no equals or hashCode of its own, so only Renderer's expressionSetId and field decide
 * equality.
 */
package com.beldetia.ijc.form.api.renderers;

public class CanvasCellRenderer extends Renderer {

    public static final String TYPE_ID = "canvasCellRenderer";

    private String config;
    private String eventHandler;

    public CanvasCellRenderer() {
    }

    @Override
    public String getTypeId() {
        return TYPE_ID;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public String getEventHandler() {
        return eventHandler;
    }

    public void setEventHandler(String eventHandler) {
        this.eventHandler = eventHandler;
    }

}
