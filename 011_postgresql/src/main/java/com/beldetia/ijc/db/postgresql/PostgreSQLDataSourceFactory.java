/*
 * Factory that produces PostgreSQL data sources for the shared data source framework.
 */
package com.beldetia.ijc.db.postgresql;

import com.im.commons.db.DBType;
import com.im.commons.db.datasource.BaseDataSource;
import com.im.commons.db.datasource.DataSourceFactory;

import java.util.Properties;

import org.openide.util.NbBundle;
import org.postgresql.Driver;

public final class PostgreSQLDataSourceFactory extends DataSourceFactory {

    public PostgreSQLDataSourceFactory() {
        // Registers the PostgreSQL type, the JDBC driver class name and a display name read from
        // the resource bundle.
        super(DBType.POSTGRESQL, Driver.class.getName(), NbBundle.getMessage(PostgreSQLDataSourceFactory.class, "NAME_PostgreSQLDataSource"));
    }

    @Override
    protected BaseDataSource doCreateDataSource(Properties p) {
        PostgreSQLDataSource ds = new PostgreSQLDataSource();
        // The type is set explicitly because PostgreSQLDatabasePlatformFactory.create asserts it.
        ds.setDbType(DBType.POSTGRESQL);
        return ds;
    }

}
