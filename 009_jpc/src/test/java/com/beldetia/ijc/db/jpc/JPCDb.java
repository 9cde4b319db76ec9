/*
 * Creates a fresh, uniquely named PostgreSQL database for one test class and installs the
 * beldetia_framework extension in it. It then exposes a platform, a JdbcTemplate, a schema and a
 * write environment over that database, and drop() removes the database again. The constructor
 * first connects with admin properties to the configured URL only to run CREATE DATABASE. It then
 * rewrites the URL's database path to the new name and opens the data source the tests keep using.
 * The environment holds the schema's lock, obtained as "test", so code that needs the builders to
 * take that lock must release it first.
 */
package com.beldetia.ijc.db.jpc;

import com.beldetia.dif.db.api.schema.DBSchemaImpl;
import com.im.commons.db.AbstractDatabasePlatform;
import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.datasource.BaseDataSource;
import com.im.commons.db.datasource.DataSourceFactory;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.EnvUtils;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.support.DFNewType;

import java.util.List;
import java.util.Properties;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * A database of the test's own on the PostgreSQL server, with the cartridge extension, and a
 * database schema over it whose structure lock the environment holds.
 */
final class JPCDb {

    final String name;
    final DatabasePlatform platform;
    final JdbcTemplate jt;
    final DBSchemaImpl schema;
    final DFEnvironmentRW env;
    private final BaseDataSource ds;
    private final Properties admin;

    JPCDb() throws Exception {
        String url = System.getProperty("ijc.test.pg.url", "jdbc:postgresql://localhost:5432/ijctest");
        admin = props(url);
        // Base 36 keeps the suffix short and lowercase, so the unquoted name matches what
        // PostgreSQL stores; for example, 1000 becomes "rs".
        name = "ijcjpc_" + Long.toString(System.nanoTime(), 36);
        BaseDataSource a = DataSourceFactory.findDataSourceFactory(admin).createDataSource(admin);
        new JdbcTemplate(a).execute("CREATE DATABASE " + name);
        // The admin data source serves only this one statement; drop() opens a new one from the
        // same properties.
        a.close();
        Properties p = props(url.replaceFirst("/[^/?]*(\\?|$)", "/" + name + "$1"));
        ds = DataSourceFactory.findDataSourceFactory(p).createDataSource(p);
        // The extension is installed before the platform is built from this data source, so the
        // platform is created over a database that already has it.
        new JdbcTemplate(ds).execute("CREATE EXTENSION beldetia_framework");
        platform = AbstractDatabasePlatform.create(ds);
        jt = platform.getJdbcTemplate();
        schema = new DBSchemaImpl("jpc_schema", "JPC", platform);
        env = EnvUtils.createDefaultEnvironmentRW(schema.getLockable().obtainLock("test"), "test", false);
    }

    private static Properties props(String url) {
        Properties p = new Properties();
        p.setProperty(DataSourceFactory.PROP_URL, url);
        p.setProperty(DataSourceFactory.PROP_USERNAME, System.getProperty("ijc.test.pg.user", "ijc"));
        p.setProperty(DataSourceFactory.PROP_PASSWORD, System.getProperty("ijc.test.pg.password", "ijc"));
        return p;
    }

    /**
     * Picks by runtime class, not by the generic type: it returns the first entry that is an
     * instance of c. If none matches, it fails the test with an AssertionError that lists the
     * offered types.
     */
    static <T extends DFItem> DFNewType<T> newType(List<DFNewType<T>> types, Class<?> c) {
        for (DFNewType<T> t : types) {
            if (c.isInstance(t)) {
                return t;
            }
        }
        throw new AssertionError("No new type " + c.getSimpleName() + " in " + types);
    }

    void drop() throws Exception {
        // PostgreSQL refuses DROP DATABASE while sessions are connected to it, so the test
        // database's own pool is closed first, and the drop runs over a new admin connection.
        ds.close();
        BaseDataSource a = DataSourceFactory.findDataSourceFactory(admin).createDataSource(admin);
        new JdbcTemplate(a).execute("DROP DATABASE " + name);
        a.close();
    }
}
