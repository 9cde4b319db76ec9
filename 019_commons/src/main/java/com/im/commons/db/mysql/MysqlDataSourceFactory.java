/*
 * Registers a data source factory for MySQL and MariaDB through the service lookup. It ties the
 * MySQL type to the MariaDB driver class.
 */
package com.im.commons.db.mysql;

import com.im.commons.db.DBType;
import com.im.commons.db.datasource.BaseDataSource;
import com.im.commons.db.datasource.DataSourceFactory;
import java.util.Properties;
import org.openide.util.lookup.ServiceProvider;

/**
 * Data sources of MySQL and MariaDB databases, through the MariaDB driver
 * ({@code jdbc:mariadb://HOST:PORT/DB}, or {@code jdbc:mysql://HOST:PORT/DB?permitMysqlScheme}).
 */
@ServiceProvider(service = DataSourceFactory.class)
public final class MysqlDataSourceFactory extends DataSourceFactory {

    /**
     * Package-visible constant; the platform factory in this package spells out the same class
     * name itself.
     */
    static final String DRIVER = "org.mariadb.jdbc.Driver";

    public MysqlDataSourceFactory() {
        super(DBType.MYSQL, DRIVER, DBType.MYSQL.getDisplayName());
    }

    @Override
    protected BaseDataSource doCreateDataSource(Properties props) {
        // Only the database type is set here; the properties are not read.
        BaseDataSource ds = new BaseDataSource();
        ds.setDbType(DBType.MYSQL);
        return ds;
    }
}
