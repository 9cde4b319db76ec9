/*
 * Adds a database product tag to the DBCP2 BasicDataSource, which DataSourceFactory fills when its
 * subclass leaves it unset. The remaining methods are thin views over pool settings plus a
 * connection check.
 */
package com.im.commons.db.datasource;

import com.im.commons.db.DBType;
import java.sql.Connection;
import java.sql.SQLException;
import org.apache.commons.dbcp2.BasicDataSource;

/**
 * Pooled data source of the program, knowing its database product. Its default schema, when
 * set, is made the current schema of each connection.
 */
public class BaseDataSource extends BasicDataSource {

    private DBType dbType;

    public DBType getDbType() {
        return dbType;
    }

    public void setDbType(DBType dbType) {
        this.dbType = dbType;
    }

    public String getConnectionUrl() {
        return getUrl();
    }

    /** Most connections the pool opens at once. */
    public int getPoolSize() {
        // Reads the pool's maximum total connections, the DBCP2 limit on open connections.
        return getMaxTotal();
    }

    /** Opens and closes one connection, so a failure shows why the database cannot be reached. */
    public void canGetConnectionReportingException() throws SQLException {
        // Try-with-resources closes the connection, which hands it back to the pool.
        try (Connection c = getConnection()) {
            // Failure shows up as the SQLException thrown by getConnection or isValid; a timeout
            // of 0 in isValid means no timeout.
            c.isValid(0);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + dbType + ", " + getUrl() + "]";
    }
}
