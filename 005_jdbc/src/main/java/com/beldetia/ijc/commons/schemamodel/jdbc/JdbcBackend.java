/*
 * Builds the JDBC backend from a connection URI whose optional '#' fragment names the database
 * schema, then hands out storage providers. The constructor splits the URI, creates a DBCP
 * connection pool with auto-commit on and wraps it in one JdbcTemplate. Each create method then
 * builds a new provider over that shared DataSource or template and the schema name. The item and
 * inventory providers also receive SQL templates chosen from the connect URI with the fragment
 * removed.
 */
package com.beldetia.ijc.commons.schemamodel.jdbc;

import com.beldetia.ijc.commons.schemamodel.spi.IjsAuthoritiesProvider;
import com.beldetia.ijc.commons.schemamodel.spi.IjsBackendServices;
import com.beldetia.ijc.commons.schemamodel.spi.IjsInventoryProvider;
import com.beldetia.ijc.commons.schemamodel.spi.IjsItemPrivilegesProvider;
import com.beldetia.ijc.commons.schemamodel.spi.IjsItemsProvider;
import com.beldetia.ijc.commons.schemamodel.spi.IjsStorageController;
import com.beldetia.ijc.commons.schemamodel.spi.IjsUsersProvider;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;

import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.DriverManagerConnectionFactory;
import org.apache.commons.dbcp2.PoolableConnection;
import org.apache.commons.dbcp2.PoolableConnectionFactory;
import org.apache.commons.dbcp2.PoolingDataSource;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.springframework.jdbc.core.JdbcTemplate;

final class JdbcBackend implements IjsBackendServices {
    private final String              jdbcConnectUri;
    private final String              databaseSchema;
    private final DataSource          dataSource;
    /**
     * Every provider this backend creates shares this one template and its pool.
     */
    private final JdbcTemplate        jdbcTemplate;

    JdbcBackend(final String uri, final String username, final String password) {
        final JdbcUri jdbcUri = new JdbcUri(uri);
        jdbcConnectUri = jdbcUri.getUri();
        databaseSchema = jdbcUri.getFragment();
        // When both the username and the password are null or empty, no credentials are passed,
        // and the driver gets only the URI and an empty Properties object.
        final DriverManagerConnectionFactory factory = Strings.isNullOrEmpty(username) && Strings.isNullOrEmpty(password)
                ? new DriverManagerConnectionFactory(jdbcConnectUri, new Properties())
                        : new DriverManagerConnectionFactory(jdbcConnectUri, username, password);
        // The null argument means the factory is created without a JMX name.
        final PoolableConnectionFactory poolableFactory = new PoolableConnectionFactory(factory, null);
        poolableFactory.setDefaultReadOnly(false);
        poolableFactory.setDefaultAutoCommit(true);
        final GenericObjectPool<PoolableConnection> pool = new GenericObjectPool<PoolableConnection>(poolableFactory);
        // Allows at most 6 connections. A seventh borrower blocks for up to 10 seconds and then
        // fails.
        pool.setMaxTotal(6);
        pool.setBlockWhenExhausted(true);
        pool.setMaxWaitMillis(10000);
        // Keeps at most one idle connection. Connections are validated on borrow, on return and
        // while idle.
        pool.setMaxIdle(1);
        pool.setMinIdle(0);
        pool.setTestOnBorrow(true);
        pool.setTestOnReturn(true);
        // Every 20 seconds the evictor tests 2 idle connections and removes any that has been idle
        // for more than 120 seconds. The soft idle limit of -1 turns the soft rule off.
        pool.setTimeBetweenEvictionRunsMillis(20000);
        pool.setNumTestsPerEvictionRun(2);
        pool.setMinEvictableIdleTimeMillis(120000);
        pool.setTestWhileIdle(true);
        pool.setSoftMinEvictableIdleTimeMillis(-1);
        // LIFO order hands out the most recently returned connection first.
        pool.setLifo(true);
        dataSource = new PoolingDataSource(pool);
        jdbcTemplate = new JdbcTemplate(dataSource);
        // Queries fetch rows from the driver 1000 at a time.
        jdbcTemplate.setFetchSize(1000);
    }

    @Override
    public IjsStorageController createStorageController() {
        return new JdbcStorageController(dataSource, databaseSchema);
    }

    @Override
    public IjsItemsProvider createItemsProvider() {
        return new JdbcItemsProvider(jdbcTemplate, SimpleSqlTemplates.forUri(jdbcConnectUri), databaseSchema);
    }

    @Override
    public IjsItemPrivilegesProvider createItemPrivilegesProvider() {
        return new JdbcItemPrivilegesProvider(jdbcTemplate, databaseSchema);
    }

    @Override
    public IjsInventoryProvider createInventoryProvider() {
        return new JdbcInventoryProvider(jdbcTemplate, SimpleSqlTemplates.forUri(jdbcConnectUri), databaseSchema);
    }

    @Override
    public IjsUsersProvider createUsersProvider() {
        return new JdbcUsersProvider(jdbcTemplate, databaseSchema);
    }

    @Override
    public IjsAuthoritiesProvider createAuthoritiesProvider() {
        return new JdbcAuthoritiesProvider(jdbcTemplate, databaseSchema);
    }

    /**
     * Splits a URI at its last '#'. The text before it is the connect URI; the text after it,
     * trimmed, is the schema name, or null when it is blank. For example, "jdbc:db:test#APP" gives
     * "jdbc:db:test" and "APP", while "jdbc:db:test# " gives a null fragment.
     */
    static final @VisibleForTesting class JdbcUri {
        private final String uri;
        private final String fragment;

        public JdbcUri(final String jdbcConnectUri) {
            // Because lastIndexOf is used, only the final '#' separates the two parts, and any
            // earlier '#' stays in the URI.
            final int crosshash = jdbcConnectUri.lastIndexOf('#');
            if (crosshash != -1) {
                uri = jdbcConnectUri.substring(0, crosshash);
                fragment = Strings.emptyToNull(jdbcConnectUri.substring(crosshash + 1).trim());
            } else {
                uri = jdbcConnectUri;
                fragment = null;
            }
        }

        public String getUri() {
            return uri;
        }

        public String getFragment() {
            return fragment;
        }
    }
}
