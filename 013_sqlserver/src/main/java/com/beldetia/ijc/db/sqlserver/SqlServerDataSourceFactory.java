/*
 * Plugs SQL Server into the data source registry: the lookup-registered factory names the
 * Microsoft JDBC driver and a localized display name, and builds SqlServerDataSource instances
 * tagged with the SQL Server type.
 */
package com.beldetia.ijc.db.sqlserver;

import com.im.commons.db.DBType;
import com.im.commons.db.datasource.BaseDataSource;
import com.im.commons.db.datasource.DataSourceFactory;
import com.microsoft.sqlserver.jdbc.SQLServerDriver;

import java.util.Properties;

import org.openide.util.NbBundle;
import org.openide.util.lookup.ServiceProvider;

/**
 * JDBC specific data source factory for SqlServer JDBC driver
 */
@ServiceProvider(service = DataSourceFactory.class)
public final class SqlServerDataSourceFactory extends DataSourceFactory {

    public SqlServerDataSourceFactory() {
        super(DBType.SQLSERVER, 
                SQLServerDriver.class.getName(),
                NbBundle.getMessage(SqlServerDataSourceFactory.class, "NAME_SqlServerDataSource"));
    }

    @Override
    protected BaseDataSource doCreateDataSource(Properties properties) {
        SqlServerDataSource ds = new SqlServerDataSource();
        // The type tag is what SqlServerDatabasePlatformFactory.create asserts before it builds a
        // platform.
        ds.setDbType(DBType.SQLSERVER);
        return ds;
    }

}
