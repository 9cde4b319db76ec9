/*
 * Stand-in for the chemistry toolkit's connection handler (not available here): holds the
 * connection and the name of the property table that structure tables are registered in. Only
 * what the callers use.
 */
package beldetia.util;

import java.sql.Connection;

public class ConnectionHandler {

    private final Connection connection;
    private final String propertyTable;

    public ConnectionHandler(Connection connection, String propertyTable) {
        this.connection = connection;
        this.propertyTable = propertyTable;
    }

    public Connection getConnection() {
        return connection;
    }

    public String getPropertyTable() {
        return propertyTable;
    }
}
