/*
 * Supplies Derby's templates by reading sql-derby.properties from this class's package, and reads
 * the file again on every call.
 */
package com.beldetia.spi.ijc.db.derby;

import com.beldetia.spi.ijc.db.SqlTemplatesProvider;
import com.beldetia.spi.ijc.db.SqlTemplatesSupport;

import java.io.IOException;
import java.util.Map;

/** SQL templates support for Derby. */
public final class DerbySqlTemplatesProvider extends SqlTemplatesProvider {

    private static final String RESOURCE = "sql-derby.properties";

    @Override
    public Map<? extends String, ? extends String> getTemplates() throws IOException {
        return SqlTemplatesSupport.fromProperties(DerbySqlTemplatesProvider.class, RESOURCE);
    }
}
