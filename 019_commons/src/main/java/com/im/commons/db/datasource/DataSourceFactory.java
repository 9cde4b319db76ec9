/*
 * Each registered subclass stands for one JDBC driver. findDataSourceFactory walks the default
 * lookup and returns the first factory whose driver accepts the properties' URL. createDataSource
 * then asks the subclass for a bare BaseDataSource and sets driver class, URL, credentials and
 * default schema from the same properties, plus the product tag if the subclass left it unset.
 */
package com.im.commons.db.datasource;

import com.im.commons.db.DBType;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.openide.util.Lookup;

/**
 * Creates data sources of one JDBC driver from the connection properties the program stores:
 * {@code database.url}, {@code database.username}, {@code database.password} and
 * {@code database.schema}. Factories are registered in the default lookup.
 */
public abstract class DataSourceFactory {

    private static final Logger LOG = Logger.getLogger(DataSourceFactory.class.getName());

    public static final String PROP_URL = "database.url";
    public static final String PROP_USERNAME = "database.username";
    public static final String PROP_PASSWORD = "database.password";
    public static final String PROP_SCHEMA = "database.schema";

    private final DBType dbType;
    private final String driverClassName;
    private final String displayName;

    protected DataSourceFactory(DBType dbType, String driverClassName, String displayName) {
        this.dbType = dbType;
        this.driverClassName = driverClassName;
        this.displayName = displayName;
    }

    public DBType getDbType() {
        return dbType;
    }

    public String getDriverClassName() {
        return driverClassName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** Whether this factory's driver accepts the URL. */
    public boolean supports(String url) {
        // A missing URL matches no factory, so findDataSourceFactory returns null when
        // database.url is absent.
        if (url == null) {
            return false;
        }
        try {
            // Instantiates the driver itself rather than asking DriverManager, so only this
            // factory's driver class is tested against the URL.
            Driver driver = (Driver) Class.forName(driverClassName).getDeclaredConstructor().newInstance();
            return driver.acceptsURL(url);
        } catch (ReflectiveOperationException | LinkageError | SQLException ex) {
            LOG.log(Level.FINE, "Driver " + driverClassName + " not usable", ex);
            return false;
        }
    }

    /** The registered factory whose driver accepts the properties' URL, or null. */
    public static DataSourceFactory findDataSourceFactory(Properties props) {
        String url = props.getProperty(PROP_URL);
        // When several drivers accept the same URL, lookup order decides the winner.
        for (DataSourceFactory f : Lookup.getDefault().lookupAll(DataSourceFactory.class)) {
            if (f.supports(url)) {
                return f;
            }
        }
        return null;
    }

    /** A data source of this factory's driver, set up from the connection properties. */
    public BaseDataSource createDataSource(Properties props) {
        BaseDataSource ds = doCreateDataSource(props);
        ds.setDriverClassName(driverClassName);
        ds.setUrl(props.getProperty(PROP_URL));
        // Missing properties set the corresponding pool setting to null; for database.schema that
        // leaves no default schema.
        ds.setUsername(props.getProperty(PROP_USERNAME));
        ds.setPassword(props.getProperty(PROP_PASSWORD));
        ds.setDefaultSchema(props.getProperty(PROP_SCHEMA));
        // Keeps a product tag the subclass chose in doCreateDataSource; otherwise this factory's
        // own tag applies.
        if (ds.getDbType() == null) {
            ds.setDbType(dbType);
        }
        return ds;
    }

    /** A new, not yet configured data source of the product. */
    protected abstract BaseDataSource doCreateDataSource(Properties props);

    @Override
    public String toString() {
        return displayName;
    }
}
