/*
 * A caller picks the factory whose supports accepts the driver and URL, then builds the platform
 * with create on that data source.
 */
package com.im.commons.db;

import com.im.commons.db.datasource.BaseDataSource;

/**
 * Creates the platform for the data sources of one database product. Registered in the default
 * lookup.
 */
public interface DatabasePlatformFactory {

    /** Whether this factory serves the JDBC driver class and URL. */
    boolean supports(String driver, String url);

    DatabasePlatform create(BaseDataSource dataSource);
}
