/*
 * Plain bean of the entity's JSON configuration, with getters only: the entity handler class name,
 * and the web service with its operations.
 */
package com.beldetia.dif.ws.api.dto;

/**
 * The JSON configuration of a web service entity:
 * {@code {"handlerClass": "...", "webService": {"operations": [{"handlerClass": "..."}]}}}.
 */
public class WSEntityConfigInfo {

    private String handlerClass;
    /**
     * Null when the JSON has no webService object.
     */
    private WebService webService;

    /** The class name of the entity's {@code WSEntityHandler}. */
    public String getHandlerClass() {
        return handlerClass;
    }

    public WebService getWebService() {
        return webService;
    }

    /** The web service behind the entity. */
    public static class WebService {

        private WSOperationInfo[] operations;

        /** The operations, or null when none are configured. */
        public WSOperationInfo[] getOperations() {
            return operations;
        }
    }
}
