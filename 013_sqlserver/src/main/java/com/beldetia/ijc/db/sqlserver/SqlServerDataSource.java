package com.beldetia.ijc.db.sqlserver;

import com.im.commons.db.datasource.BaseDataSource;

/**
 * SQL Server specific data source class.
 * @see SqlServerDataSourceFactory
 */
final class SqlServerDataSource extends BaseDataSource {
    
}
