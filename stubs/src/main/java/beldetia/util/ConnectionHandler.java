package beldetia.util;

import java.sql.Connection;

/**
 * Stand-in for the chemistry toolkit's connection handler: carries one JDBC connection and the
 * name of the structure tables' property table to the toolkit classes that write structure rows.
 */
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
