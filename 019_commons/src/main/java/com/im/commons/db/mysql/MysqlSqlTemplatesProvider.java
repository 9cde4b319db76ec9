/*
 * Supplies SQL templates for MySQL and MariaDB, read through SqlTemplatesSupport from the named
 * properties resource.
 */
package com.im.commons.db.mysql;

import com.beldetia.spi.ijc.db.SqlTemplatesProvider;
import com.beldetia.spi.ijc.db.SqlTemplatesSupport;
import java.io.IOException;
import java.util.Map;

/** SQL templates support for MySQL and MariaDB, registered for both. */
public final class MysqlSqlTemplatesProvider extends SqlTemplatesProvider {

    /**
     * The resource is read again on each getTemplates call; nothing is cached here.
     */
    private static final String RESOURCE = "sql-mysql.properties";

    @Override
    public Map<? extends String, ? extends String> getTemplates() throws IOException {
        return SqlTemplatesSupport.fromProperties(MysqlSqlTemplatesProvider.class, RESOURCE);
    }
}
