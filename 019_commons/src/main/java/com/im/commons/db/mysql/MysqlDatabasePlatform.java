package com.im.commons.db.mysql;

import com.im.commons.db.AbstractDatabasePlatform;
import com.im.commons.db.datasource.BaseDataSource;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.util.SchemaQualifiedName;

/**
 * Platform of MySQL and MariaDB: only the SQL they write differently.
 */
public final class MysqlDatabasePlatform extends AbstractDatabasePlatform {

    public MysqlDatabasePlatform(BaseDataSource bds) {
        super(bds);
    }

    @Override
    protected DBDatabaseInfo createDatabaseInfo(String dbIdentifierQuoteString) {
        return new MysqlDbInfo(dbIdentifierQuoteString);
    }

    /** MySQL has no {@code DEFAULT VALUES}; an empty column list takes every default. */
    @Override
    public String sqlInsertRowDefaults(SchemaQualifiedName schemaPlusTable, String[] idColumnNames) {
        if (idColumnNames == null || idColumnNames.length == 0) {
            return "INSERT INTO " + schemaPlusTable + " () VALUES ()";
        }
        return super.sqlInsertRowDefaults(schemaPlusTable, idColumnNames);
    }
}
