/*
 * Bean of one configured operation; it names the class of the operation's handler.
 */
package com.beldetia.dif.ws.api.dto;

/**
 * One operation of a web service, as configured in JSON: {@code {"handlerClass": "..."}}.
 */
public class WSOperationInfo {

    private String handlerClass;

    public String getHandlerClass() {
        return handlerClass;
    }
}
