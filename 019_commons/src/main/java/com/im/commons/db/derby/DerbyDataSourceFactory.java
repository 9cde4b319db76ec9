/*
 * Registers a data source factory for embedded Derby through the service lookup. It ties the Derby
 * type to the embedded JDBC driver class.
 */
package com.im.commons.db.derby;

import com.im.commons.db.DBType;
import com.im.commons.db.datasource.BaseDataSource;
import com.im.commons.db.datasource.DataSourceFactory;
import java.util.Properties;
import org.openide.util.lookup.ServiceProvider;

/**
 * Data sources of embedded Derby databases ({@code jdbc:derby:NAME}, {@code jdbc:derby:memory:NAME}).
 */
@ServiceProvider(service = DataSourceFactory.class)
public final class DerbyDataSourceFactory extends DataSourceFactory {

    /**
     * Package-visible so that the platform factory in this package matches the same driver class
     * name.
     */
    static final String DRIVER = "org.apache.derby.jdbc.EmbeddedDriver";

    public DerbyDataSourceFactory() {
        super(DBType.DERBY, DRIVER, DBType.DERBY.getDisplayName());
    }

    @Override
    protected BaseDataSource doCreateDataSource(Properties props) {
        // The properties are not read here; only the database type is set on the new data source.
        BaseDataSource ds = new BaseDataSource();
        ds.setDbType(DBType.DERBY);
        return ds;
    }
}
