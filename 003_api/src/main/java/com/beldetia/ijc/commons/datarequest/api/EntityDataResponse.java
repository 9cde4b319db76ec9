package com.beldetia.ijc.commons.datarequest.api;

import com.google.common.base.Optional;
import com.google.common.collect.Multimap;

/**
 * Guava Optional is used for the statistics; absent means no statistic was provided. One parent id
 * may map to several child ids.
 */
public interface EntityDataResponse {
    /** @return Entity that serves as context for the response */
    Entity getEntity();

    /** @return requested data */
    RelationalData getData() throws DataRequestException;

    /** @return the mapping from parent IDs to child IDs */
    Multimap<Comparable<?>, Comparable<?>> getParentIDToChildIDsMapping();

    /**
     * Optional statistics for the relative values in the vertex responses.
     */
    Optional<Statistic> getVertexStatistic();

    /** Optional statistics for the relative values in the entity response. */
    Optional<Statistic> getEntityResponseStatistic();

}
