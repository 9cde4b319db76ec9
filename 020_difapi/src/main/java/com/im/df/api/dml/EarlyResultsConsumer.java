/*
 * Callback for partial query results, used by the queryForIds and queryForData overloads that take
 * it.
 */
package com.im.df.api.dml;

import java.util.List;

/**
 * Receives the first results of a query while it still runs.
 */
public interface EarlyResultsConsumer {

    void consume(List<? extends Comparable<?>> ids);
}
