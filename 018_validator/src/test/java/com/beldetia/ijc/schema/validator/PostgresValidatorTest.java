package com.beldetia.ijc.schema.validator;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.UUID;

import org.junit.After;

/**
 * The validator chain on PostgreSQL, each test in a new database schema.
 */
public class PostgresValidatorTest extends ValidatorChainTest {

    static final String URL = System.getProperty("ijc.test.pg.url", "jdbc:postgresql://localhost:5432/ijctest");
    static final String USER = System.getProperty("ijc.test.pg.user", "ijc");
    static final String PASSWORD = System.getProperty("ijc.test.pg.password", "ijc");

    private String schema;

    @Override
    protected ValidatorFixture fixture() throws Exception {
        schema = "val_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        sql("CREATE SCHEMA " + schema);
        return new ValidatorFixture(URL, USER, PASSWORD, schema);
    }

    @After
    public void dropSchema() throws Exception {
        if (schema != null) {
            sql("DROP SCHEMA " + schema + " CASCADE");
        }
    }

    static void sql(String sql) throws Exception {
        try (Connection c = DriverManager.getConnection(URL, USER, PASSWORD); Statement s = c.createStatement()) {
            s.execute(sql);
        }
    }
}
