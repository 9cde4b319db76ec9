/*
 * Builds an isolated database for one test and tears it down on close. The constructor creates a
 * uniquely named Derby in-memory database, MariaDB database or PostgreSQL schema, builds a pooled
 * data source from database.* properties and wraps it in a DatabasePlatform. Tests reach it
 * through jdbc() or platform and pass adminUrl() to the admin tool. They must call close(), which
 * shuts the pool before removing what the constructor created.
 */
package com.beldetia.ijc.db.dao.schema;

import com.im.commons.db.AbstractDatabasePlatform;
import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.datasource.BaseDataSource;
import com.im.commons.db.datasource.DataSourceFactory;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collection;
import java.util.Properties;
import java.util.UUID;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * A fresh database for one test: an in-memory Derby database, a schema of its own on the
 * PostgreSQL server named by the ijc.test.pg.* system properties, or a database of its own on the
 * MariaDB server named by the ijc.test.mysql.* ones (reached without naming a schema).
 */
final class TestDb implements AutoCloseable {

    static final String DERBY = "derby";
    static final String POSTGRESQL = "postgresql";
    static final String MARIADB = "mariadb";
    static final String MYSQL_URL = System.getProperty("ijc.test.mysql.url", "jdbc:mariadb://localhost:3306/ijctest");

    final String kind;
    final String url;
    final String user;
    final String password;
    final String schema;
    final DatabasePlatform platform;

    /**
     * Parameter rows for a parameterized runner: Derby and PostgreSQL; MARIADB is handled by the
     * constructor but not listed here.
     */
    static Collection<Object[]> kinds() {
        return Arrays.asList(new Object[][]{{DERBY}, {POSTGRESQL}});
    }

    TestDb(String kind) throws Exception {
        this.kind = kind;
        // Twelve hex characters of a random UUID keep apart the names of tests running against the
        // same server.
        String id = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        if (DERBY.equals(kind)) {
            schema = "APP";
            url = "jdbc:derby:memory:ijc" + id + ";create=true";
            user = null;
            password = null;
        } else if (MARIADB.equals(kind)) {
            schema = "ijc_db_" + id;
            user = System.getProperty("ijc.test.mysql.user", "ijc");
            password = System.getProperty("ijc.test.mysql.password", "ijc");
            // Runs after user and password are set, because sql() reads them, and before url is
            // assigned; it connects to the server URL, not to the new database.
            sql(MYSQL_URL, "CREATE DATABASE " + schema);
            // Swaps the last path segment for the new database and keeps any query: .../ijctest
            // becomes .../ijc_db_<id>, and .../ijctest?a=b becomes .../ijc_db_<id>?a=b.
            url = MYSQL_URL.replaceFirst("/[^/?]*(\\?|$)", "/" + schema + "$1");
        } else {
            schema = "ijc_schema_" + id;
            user = System.getProperty("ijc.test.pg.user", "ijc");
            password = System.getProperty("ijc.test.pg.password", "ijc");
            String base = System.getProperty("ijc.test.pg.url", "jdbc:postgresql://localhost:5432/ijctest");
            try (Connection c = DriverManager.getConnection(base, user, password); Statement s = c.createStatement()) {
                s.execute("CREATE SCHEMA " + schema);
            }
            // Appends currentSchema with '&' when the base URL already has a query, otherwise with
            // '?'.
            url = base + (base.contains("?") ? "&" : "?") + "currentSchema=" + schema;
        }
        Properties props = new Properties();
        props.setProperty("database.url", url);
        // MariaDB names its database in the URL, so no database.schema is set for it.
        if (!MARIADB.equals(kind)) {
            props.setProperty("database.schema", schema);
        }
        if (user != null) {
            props.setProperty("database.username", user);
            props.setProperty("database.password", password);
        }
        BaseDataSource ds = DataSourceFactory.findDataSourceFactory(props).createDataSource(props);
        platform = AbstractDatabasePlatform.create(ds);
    }

    JdbcTemplate jdbc() {
        return new JdbcTemplate(platform.getDataSource());
    }

    /** The URL as ijcadmin takes it, naming the schema after '#'. */
    String adminUrl() {
        // Derby keeps its URL because its schema is APP; the others append '#' and the schema
        // name, for example ...currentSchema=ijc_schema_<id>#ijc_schema_<id>.
        return DERBY.equals(kind) ? url : url + "#" + schema;
    }

    @Override
    public void close() throws Exception {
        ((BaseDataSource) platform.getDataSource()).close();
        if (DERBY.equals(kind)) {
            try {
                // The same URL with create=true turned into drop=true removes the in-memory
                // database.
                DriverManager.getConnection(url.replace(";create=true", ";drop=true"));
            } catch (SQLException expected) {
                // Derby reports a dropped database with an exception
            }
        } else if (MARIADB.equals(kind)) {
            sql(MYSQL_URL, "DROP DATABASE " + schema);
        } else {
            String base = System.getProperty("ijc.test.pg.url", "jdbc:postgresql://localhost:5432/ijctest");
            try (Connection c = DriverManager.getConnection(base, user, password); Statement s = c.createStatement()) {
                s.execute("DROP SCHEMA " + schema + " CASCADE");
            }
        }
    }

    private void sql(String server, String sql) throws SQLException {
        try (Connection c = DriverManager.getConnection(server, user, password); Statement s = c.createStatement()) {
            s.execute(sql);
        }
    }
}
