/*
 * Checks the admin commands on a PostgreSQL server named by system properties, using two schemas
 * of one database as source and migration target. Before each test both schemas are created if
 * needed, and their metadata tables are dropped and rebuilt from the PostgreSQL DDL. Only the
 * source gets the demo data. Every test therefore starts from the same state, however earlier runs
 * ended.
 */
package com.beldetia.ijc.admintool;

import static com.beldetia.ijc.admintool.AdminToolTestSupport.*;
import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * The commands whose SQL differs by database, on the PostgreSQL server that .ci/run starts.
 */
public class IjcAdminPostgreSQLTest {

    private static final String USER = System.getProperty("ijc.test.pg.user", "ijc");
    private static final String PASSWORD = System.getProperty("ijc.test.pg.password", "ijc");
    private static final String BASE = System.getProperty("ijc.test.pg.url", "jdbc:postgresql://localhost:5432/ijctest");
    /**
     * The currentSchema parameter makes unqualified table names resolve in that schema.
     */
    private static final String URL = BASE + "?currentSchema=admintool";
    private static final String BACK = BASE + "?currentSchema=admintool_back";

    @Before
    public void createTables() throws Exception {
        try (Connection c = DriverManager.getConnection(URL, USER, PASSWORD)) {
            c.createStatement().execute("CREATE SCHEMA IF NOT EXISTS admintool");
            c.createStatement().execute("CREATE SCHEMA IF NOT EXISTS admintool_back");
        }
        for (String url : new String[]{URL, BACK}) {
            dropTables(url, USER, PASSWORD);
            runScripts(url, USER, PASSWORD, String.format(DDL, "postgresql"));
        }
        runScripts(URL, USER, PASSWORD, DEMO);
    }

    /**
     * Expands a command line: the command name stays first, then come the source URL and
     * credentials, then the remaining arguments. For example, pg("show", "-sid", "S1") gives nine
     * elements: show -s URL -u USER -p PASSWORD -sid S1. At least the command must be given.
     */
    private String[] pg(String... args) {
        String[] all = new String[args.length + 6];
        System.arraycopy(new String[]{args[0], "-s", URL, "-u", USER, "-p", PASSWORD}, 0, all, 0, 7);
        System.arraycopy(args, 1, all, 7, args.length - 1);
        return all;
    }

    @Test
    public void showAndClone() throws Exception {
        assertTrue(ijcadmin(pg("show", "-sid", "S1")).contains("S1:L1\tBob list; LIST"));
        ijcadmin(pg("clone", "-sid", "S1", "-n", "Copy", "--apply"));
        List<String> created = rows(URL, USER, PASSWORD,
                "select CREATED_ON from IJC_CUSTOM_ITEMS where SCHEMA_ID <> 'S1' and CREATED_ON is not null");
        // Both copied custom items must have a creation time.
        assertEquals(2, created.size());
    }

    @Test
    public void migrateToDerbyAndBack() throws Exception {
        String derby = "jdbc:derby:memory:pgmigrate";
        runScripts(derby + ";create=true", null, null, String.format(DDL, "derby"));
        ijcadmin(pg("migrate", "-sid", "S1", "-t", derby + "#APP", "--apply"));
        // Nine rows: seven schema items and two custom items.
        assertEquals(9, rows(derby, null, null,
                "select ITEM_ID from IJC_SCHEMA union all select ID from IJC_CUSTOM_ITEMS").size());

        // Not run through pg, because the source is now Derby and only the target needs PostgreSQL
        // credentials.
        ijcadmin("migrate", "-s", derby, "-sid", "S1", "-t", BACK, "--target-user", USER, "--target-password", PASSWORD, "--apply");
        assertEquals("[D1, E1, E2, F1, F2, L1, R1, S1, V1]", rows(BACK, USER, PASSWORD,
                "select ITEM_ID from IJC_SCHEMA union all select ID from IJC_CUSTOM_ITEMS order by 1").toString());
    }
}
