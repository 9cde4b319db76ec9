/*
 * Wraps a Spring-managed connection in a ConnectionHandler and gives it back. The two methods are
 * meant as a pair, so a connection bound to a running transaction is reused and left open rather
 * than closed.
 */
package com.im.commons.db.util;

import beldetia.util.ConnectionHandler;
import javax.sql.DataSource;
import org.springframework.jdbc.datasource.DataSourceUtils;

/**
 * Lends the chemistry toolkit a connection of a data source, taking part in the current Spring
 * transaction if there is one.
 */
public final class ConnectionHandlerSupport {

    private ConnectionHandlerSupport() {
    }

    /** A handler over a connection of the data source and the property table. */
    public static ConnectionHandler prepareConnectionHandler(DataSource dataSource, String propertyTableName) {
        return new ConnectionHandler(DataSourceUtils.getConnection(dataSource), propertyTableName);
    }

    /** Gives the handler's connection back; null does nothing. */
    public static void releaseConnectionHandler(ConnectionHandler handler, DataSource dataSource) {
        // Null is allowed, so a finally block can release even when preparing failed.
        if (handler != null) {
            DataSourceUtils.releaseConnection(handler.getConnection(), dataSource);
        }
    }
}
