/*
 * Recognises PostgreSQL connection settings and creates PostgreSQLDatabasePlatform instances for
 * them.
 */
package com.beldetia.ijc.db.postgresql;

import com.im.commons.db.DBType;
import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.DatabasePlatformFactory;
import com.im.commons.db.datasource.BaseDataSource;

public final class PostgreSQLDatabasePlatformFactory implements DatabasePlatformFactory {

    @Override
    public boolean supports(String driver, String url) {
        // Both conditions must hold: the exact PostgreSQL driver class and a jdbc:postgresql: URL
        // prefix.
        return "org.postgresql.Driver".equals(driver) && url.startsWith("jdbc:postgresql:");
    }

    @Override
    public DatabasePlatform create(BaseDataSource dds) {
        String driver = dds.getDriverClassName();
        String url = dds.getUrl();
        // create repeats the supports check, so an unsupported data source fails fast with
        // IllegalArgumentException.
        if (!supports(driver, url)) {
            throw new IllegalArgumentException("Unsupported driver and/or url: " + driver + " " + url);
        }
        // Checked only when assertions are enabled.
        assert dds.getDbType() == DBType.POSTGRESQL : "Wrong DBType set on " + dds + "; expecting PostgreSQL, but found " + dds.getDbType();
        return new PostgreSQLDatabasePlatform(dds);
    }

}
