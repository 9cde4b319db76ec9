/*
 * MySQL database info: the common info with the MySQL type, marked as not supporting sequences.
 */
package com.im.commons.db.mysql;

import com.im.commons.db.DBType;
import com.im.commons.db.ddl.AbstractDBInfo;
import com.im.commons.db.ddl.DBDatabaseInfo;

/**
 * Database info of MySQL and MariaDB.
 */
public final class MysqlDbInfo extends AbstractDBInfo {

    public MysqlDbInfo(String dbIdentifierQuoteString) {
        super(DBType.MYSQL, dbIdentifierQuoteString);
        // keys come from AUTO_INCREMENT; the platform lists no sequences
        unsupportedDatabaseOperations.add(DBDatabaseInfo.DatabaseOperation.SEQUENCES);
    }
}
