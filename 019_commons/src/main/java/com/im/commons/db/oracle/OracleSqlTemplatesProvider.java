/*
 * Supplies Oracle's SQL templates from the properties resource named by RESOURCE.
 */
package com.im.commons.db.oracle;

import com.beldetia.spi.ijc.db.SqlTemplatesProvider;
import com.beldetia.spi.ijc.db.SqlTemplatesSupport;
import java.io.IOException;
import java.util.Map;

/** SQL templates support for Oracle. */
public final class OracleSqlTemplatesProvider extends SqlTemplatesProvider {

    private static final String RESOURCE = "sql-oracle.properties";

    @Override
    public Map<? extends String, ? extends String> getTemplates() throws IOException {
        // Nothing is cached here, so every call reads the resource again.
        return SqlTemplatesSupport.fromProperties(OracleSqlTemplatesProvider.class, RESOURCE);
    }
}
