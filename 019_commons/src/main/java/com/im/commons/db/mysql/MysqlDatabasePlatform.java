/*
 * Adapts the shared platform to MySQL and MariaDB by supplying their database info and by mapping
 * schemas to JDBC catalogs.
 */
package com.im.commons.db.mysql;

import com.im.commons.db.AbstractDatabasePlatform;
import com.im.commons.db.datasource.BaseDataSource;
import com.im.commons.db.ddl.DBDatabaseInfo;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

/**
 * Platform of MySQL and MariaDB, with their database info.
 */
public final class MysqlDatabasePlatform extends AbstractDatabasePlatform {

    public MysqlDatabasePlatform(BaseDataSource bds) {
        super(bds);
    }

    @Override
    protected DBDatabaseInfo createDatabaseInfo(String dbIdentifierQuoteString) {
        return new MysqlDbInfo(dbIdentifierQuoteString);
    }

    /** A schema is a database, which JDBC calls a catalog; without one, the connection's database. */
    @Override
    public String catalog(DatabaseMetaData md, String dbSchemaName) throws SQLException {
        // When no schema is given, the connection's current database is used; for example, a URL
        // ending in /shop gives shop.
        return dbSchemaName != null ? dbSchemaName : md.getConnection().getCatalog();
    }
}
