/*
 * Lets the service lookup pick the MySQL platform when the driver and URL match, and builds that
 * platform from the data source.
 */
package com.im.commons.db.mysql;

import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.DatabasePlatformFactory;
import com.im.commons.db.datasource.BaseDataSource;
import org.openide.util.lookup.ServiceProvider;

/**
 * Platforms of MySQL and MariaDB databases, reached through the MariaDB or the MySQL driver.
 */
@ServiceProvider(service = DatabasePlatformFactory.class)
public final class MysqlDatabasePlatformFactory implements DatabasePlatformFactory {

    @Override
    public boolean supports(String driver, String url) {
        // The MariaDB driver accepts both jdbc:mariadb: and jdbc:mysql: URLs, while the MySQL
        // driver accepts only jdbc:mysql:; any other pair is rejected.
        return ("org.mariadb.jdbc.Driver".equals(driver) && (url.startsWith("jdbc:mariadb:") || url.startsWith("jdbc:mysql:")))
                || ("com.mysql.cj.jdbc.Driver".equals(driver) && url.startsWith("jdbc:mysql:"));
    }

    @Override
    public DatabasePlatform create(BaseDataSource dds) {
        // create repeats the check, so a mismatched data source fails at once instead of getting a
        // platform.
        if (!supports(dds.getDriverClassName(), dds.getUrl())) {
            throw new IllegalArgumentException("Unsupported driver and/or url: " + dds.getDriverClassName() + " " + dds.getUrl());
        }
        return new MysqlDatabasePlatform(dds);
    }
}
