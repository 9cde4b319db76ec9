package com.beldetia.ijc.commons.datarequest.api;

import java.util.Iterator;

/**
 * Iterable of entity responses created as response for one RelationalDataRequest.
 */
public interface RelationalDataResponse {

    Iterator<EntityDataResponse> getResponses();

    void cancel();
}
