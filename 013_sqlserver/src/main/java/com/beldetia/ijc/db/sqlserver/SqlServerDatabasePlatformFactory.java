/*
 * Registers with lookup a platform factory that recognizes the Microsoft SQL Server JDBC driver
 * and its URL scheme, and builds a SqlServerDatabasePlatform for each matching data source.
 */
package com.beldetia.ijc.db.sqlserver;

import com.im.commons.db.DBType;
import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.DatabasePlatformFactory;
import com.im.commons.db.datasource.BaseDataSource;

import org.openide.util.lookup.ServiceProvider;

/**
 * Factory for BaseDatabasePlatform instances for MS SQL Server.
 */
@ServiceProvider(service = DatabasePlatformFactory.class)
public final class SqlServerDatabasePlatformFactory implements DatabasePlatformFactory {

    public boolean supports(String driver, String url) {
        // Both the exact driver class name and the jdbc:sqlserver: prefix must match; url is read
        // only when the driver matches.
        return "com.microsoft.sqlserver.jdbc.SQLServerDriver".equals(driver)
                && url.startsWith("jdbc:sqlserver:");
    }

    @Override
    public DatabasePlatform create(BaseDataSource dds) {
        String driver = dds.getDriverClassName();
        String url = dds.getUrl();
        if (!supports(driver, url)) {
            throw new IllegalArgumentException("Unsupported driver and/or url: "
                    + driver + " " + url);
        }
        // SqlServerDataSourceFactory sets this type; the check runs only when assertions are
        // enabled.
        assert dds.getDbType() == DBType.SQLSERVER : "Wrong DBType set on " + dds
                + "; expecting SQLServer, but found " + dds.getDbType();

        return new SqlServerDatabasePlatform(dds);
    }

}
