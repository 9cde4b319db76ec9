package com.im.commons.db.mysql;

import com.im.commons.db.AbstractDatabasePlatform;
import com.im.commons.db.datasource.BaseDataSource;
import com.im.commons.db.ddl.DBDatabaseInfo;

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
}
