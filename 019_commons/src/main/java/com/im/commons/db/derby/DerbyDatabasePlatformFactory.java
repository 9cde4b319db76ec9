/*
 * Lets the service lookup pick the Derby platform. It accepts only the embedded driver with a
 * local Derby URL, and builds the platform from the data source.
 */
package com.im.commons.db.derby;

import com.im.commons.db.DBType;
import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.DatabasePlatformFactory;
import com.im.commons.db.datasource.BaseDataSource;
import org.openide.util.lookup.ServiceProvider;

/**
 * Platforms of embedded Derby databases.
 */
@ServiceProvider(service = DatabasePlatformFactory.class)
public final class DerbyDatabasePlatformFactory implements DatabasePlatformFactory {

    @Override
    public boolean supports(String driver, String url) {
        return DerbyDataSourceFactory.DRIVER.equals(driver) && url.startsWith("jdbc:derby:") && !url.startsWith("jdbc:derby://");
    }

    @Override
    public DatabasePlatform create(BaseDataSource dds) {
        if (!supports(dds.getDriverClassName(), dds.getUrl())) {
            throw new IllegalArgumentException("Unsupported driver and/or url: " + dds.getDriverClassName() + " " + dds.getUrl());
        }
        // Checked only when assertions are enabled; the type is expected to have been set by the
        // Derby data source factory.
        assert dds.getDbType() == DBType.DERBY : "Wrong DBType set on " + dds;
        return new DerbyDatabasePlatform(dds);
    }
}
