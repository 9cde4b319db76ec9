package com.beldetia.dif.ws.api;

/**
 * Carries out one operation of a web service entity. Handlers are registered in the default
 * lookup and named by their class in the entity's configuration.
 */
public interface WSOperationHandler {
}
