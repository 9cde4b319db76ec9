/*
 * Supplies the PostgreSQL SQL templates by loading them from a properties resource.
 */
package com.beldetia.ijc.db.postgresql;

import com.beldetia.spi.ijc.db.SqlTemplatesProvider;
import com.beldetia.spi.ijc.db.SqlTemplatesSupport;

import java.io.IOException;
import java.util.Map;

public final class PostgreSQLSqlTemplatesProvider extends SqlTemplatesProvider {

    private static final String RESOURCE = "sql-postgresql.properties";

    @Override
    public Map<? extends String, ? extends String> getTemplates() throws IOException {
        // The resource is located relative to this class's package.
        return SqlTemplatesSupport.fromProperties(PostgreSQLSqlTemplatesProvider.class, RESOURCE);
    }

}
