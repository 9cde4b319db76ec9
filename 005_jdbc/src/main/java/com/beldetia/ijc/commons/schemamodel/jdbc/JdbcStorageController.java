/*
 * Checks whether the IJC_SCHEMA table can be queried through a DataSource, and uses that check to
 * initialise storage. Creating or destroying the storage throws UnsupportedOperationException. The
 * table name is built once in the constructor and reused for the probe query.
 */
package com.beldetia.ijc.commons.schemamodel.jdbc;

import com.beldetia.ijc.commons.schemamodel.spi.IjsStorageAccessException;
import com.beldetia.ijc.commons.schemamodel.spi.IjsStorageController;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JDBC based <code>IjsStorageController</code> implementation.
 *
 */
final class JdbcStorageController implements IjsStorageController {
    private static final Logger LOG = LoggerFactory.getLogger(JdbcStorageController.class.getName());

    private final DataSource dataSource;
    private final SchemaQualifiedName tableSqn;

    JdbcStorageController(DataSource dataSource, String databaseSchema) {
        this.dataSource = dataSource;
        // An empty or null databaseSchema yields the bare name IJC_SCHEMA. Any other value must
        // pass the identifier check in SchemaQualifiedName, or the constructor throws
        // IllegalArgumentException.
        this.tableSqn = SchemaQualifiedName.of(databaseSchema, "IJC_SCHEMA");
    }

    @Override
    public boolean initStorage() throws IjsStorageAccessException {
        try {
            return ijcSchemaExists();
        } catch (SQLException sqle) {
            throw new IjsStorageAccessException(sqle);
        }
    }

    @Override
    public void createStorage() throws IjsStorageAccessException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void destroyStorage() throws IjsStorageAccessException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * A count(*) query returns a row even for an empty table, so the result is true whenever the
     * query runs. Any SQLException, such as a missing table or a failed connection, is logged at
     * debug level and becomes false.
     */
    private boolean ijcSchemaExists() throws SQLException {
        try (Connection c = dataSource.getConnection()) {
            try (PreparedStatement ps = c.prepareStatement("select count(*) from " + tableSqn)) {
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        return true;
                    }
                }
            }
        } catch (SQLException sqle) {
            LOG.debug(null, sqle);
        }
        return false;
    }
}
