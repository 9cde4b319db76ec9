/*
 * Creates Oracle data sources and is registered as a DataSourceFactory service. It hands the
 * Oracle type, driver class and display name to its base, and tags each new BaseDataSource ORACLE.
 */
package com.im.commons.db.oracle;

import com.im.commons.db.DBType;
import com.im.commons.db.datasource.BaseDataSource;
import com.im.commons.db.datasource.DataSourceFactory;
import java.util.Properties;
import org.openide.util.lookup.ServiceProvider;

/**
 * Data sources of Oracle databases ({@code jdbc:oracle:thin:@//HOST:PORT/SERVICE}).
 */
@ServiceProvider(service = DataSourceFactory.class)
public final class OracleDataSourceFactory extends DataSourceFactory {

    /**
     * OracleDatabasePlatformFactory.supports also reads this, so both factories match the same
     * driver class.
     */
    static final String DRIVER = "oracle.jdbc.OracleDriver";

    public OracleDataSourceFactory() {
        super(DBType.ORACLE, DRIVER, DBType.ORACLE.getDisplayName());
    }

    @Override
    protected BaseDataSource doCreateDataSource(Properties props) {
        BaseDataSource ds = new BaseDataSource();
        ds.setDbType(DBType.ORACLE);
        return ds;
    }
}
