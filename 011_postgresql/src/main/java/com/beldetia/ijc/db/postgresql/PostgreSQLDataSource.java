/*
 * Data source subclass that adds nothing to BaseDataSource.
 */
package com.beldetia.ijc.db.postgresql;

import com.im.commons.db.datasource.BaseDataSource;

final class PostgreSQLDataSource extends BaseDataSource {
}
