package com.beldetia.dif.ws.api.entity;

/**
 * Serves the rows of a web service entity. Handlers are registered in the default lookup and
 * named by their class in the entity's configuration.
 */
public interface WSEntityHandler {
}
