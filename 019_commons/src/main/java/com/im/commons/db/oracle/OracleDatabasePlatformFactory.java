/*
 * Registers the Oracle platform factory as a service. supports accepts the Oracle driver class
 * with a jdbc:oracle: URL, and create checks this again before building an OracleDatabasePlatform.
 */
package com.im.commons.db.oracle;

import com.im.commons.db.DBType;
import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.DatabasePlatformFactory;
import com.im.commons.db.datasource.BaseDataSource;
import org.openide.util.lookup.ServiceProvider;

/**
 * Platforms of Oracle databases, reached through the Oracle driver.
 */
@ServiceProvider(service = DatabasePlatformFactory.class)
public final class OracleDatabasePlatformFactory implements DatabasePlatformFactory {

    @Override
    public boolean supports(String driver, String url) {
        // Both must match, e.g. the Oracle driver with a jdbc:mysql: URL gives false; a null
        // driver gives false before the URL is read.
        return OracleDataSourceFactory.DRIVER.equals(driver) && url.startsWith("jdbc:oracle:");
    }

    @Override
    public DatabasePlatform create(BaseDataSource dds) {
        if (!supports(dds.getDriverClassName(), dds.getUrl())) {
            throw new IllegalArgumentException("Unsupported driver and/or url: " + dds.getDriverClassName() + " " + dds.getUrl());
        }
        // Checked only when assertions are enabled.
        assert dds.getDbType() == DBType.ORACLE : "Wrong DBType set on " + dds;
        return new OracleDatabasePlatform(dds);
    }
}
