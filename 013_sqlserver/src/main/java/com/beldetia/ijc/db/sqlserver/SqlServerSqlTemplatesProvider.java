/*
 * Supplies SQL Server SQL templates to lookup, read from a properties resource that is resolved
 * relative to this class.
 */
package com.beldetia.ijc.db.sqlserver;

import com.beldetia.spi.ijc.db.SqlTemplatesProvider;
import com.beldetia.spi.ijc.db.SqlTemplatesSupport;

import java.io.IOException;
import java.util.Map;

import org.openide.util.lookup.ServiceProvider;

/** SQL templates support for SQL Server. */
@ServiceProvider(service=SqlTemplatesProvider.class)
public final class SqlServerSqlTemplatesProvider extends SqlTemplatesProvider {

    private static final String RESOURCE = "sql-mssql.properties";
    
    @Override
    public Map<? extends String, ? extends String> getTemplates() throws IOException {
        // Any failure to read the resource reaches the caller as IOException.
        return SqlTemplatesSupport.fromProperties(SqlServerSqlTemplatesProvider.class, RESOURCE);
    }

}
