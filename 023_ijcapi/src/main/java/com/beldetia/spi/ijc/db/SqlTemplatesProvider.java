package com.beldetia.spi.ijc.db;

import java.io.IOException;
import java.util.Map;

/**
 * Supplies the SQL templates of one database product. Register an implementation under the path
 * {@code Databases/<product>} of the product it serves.
 */
public abstract class SqlTemplatesProvider {

    /** Template key to SQL text. */
    public abstract Map<? extends String, ? extends String> getTemplates() throws IOException;
}
