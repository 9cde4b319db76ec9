/*
 * Loads the named SQL statements of one database from the SqlTemplatesProvider that the handle's
 * DbLookup returns, copies them into a private map once, and hands them out either as stored or
 * formatted by MessageFormat. Call get first. The instance is read-only afterwards, and both
 * getSql variants throw IllegalArgumentException for an unknown key.
 */
package com.beldetia.api.ijc.db;

import com.beldetia.spi.ijc.db.SqlTemplatesProvider;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Named SQL statements of one database product, supplied by the first
 * {@link SqlTemplatesProvider} found in the product's {@link DbLookup}. Statements take their
 * values as JDBC parameters; template arguments only fill in SQL text such as table names.
 */
public final class SqlTemplates {

    private final DbHandle handle;
    private final Map<String, String> templates;

    private SqlTemplates(DbHandle handle, Map<String, String> templates) {
        this.handle = handle;
        this.templates = templates;
    }

    public static SqlTemplates get(DbHandle handle) {
        SqlTemplatesProvider provider = DbLookup.getLookup(handle).lookup(SqlTemplatesProvider.class);
        if (provider == null) {
            throw new IllegalStateException("No SQL templates registered for " + handle);
        }
        try {
            // The HashMap copy narrows the provider's wildcard map to Map<String, String>, so
            // later changes to the provider's map are not seen here. An IOException from reading
            // the templates is rethrown unchecked.
            return new SqlTemplates(handle, new HashMap<>(provider.getTemplates()));
        } catch (IOException ex) {
            throw new UncheckedIOException("Cannot read the SQL templates for " + handle, ex);
        }
    }

    /** The template as stored, with no argument substitution. */
    public String getSql(String key) {
        String sql = templates.get(key);
        if (sql == null) {
            throw new IllegalArgumentException("No SQL template '" + key + "' for " + handle);
        }
        return sql;
    }

    /**
     * The template formatted by {@link MessageFormat} with the given arguments ({0}, {1} …); a
     * null locale formats with {@link Locale#ROOT}. Single quotes in such templates are doubled.
     */
    public String getSql(String key, Locale locale, Object... args) {
        // Example: template "SELECT * FROM {0}" with args {"T"} gives "SELECT * FROM T". A null
        // locale becomes Locale.ROOT, so the result does not depend on the default locale.
        return new MessageFormat(getSql(key), locale == null ? Locale.ROOT : locale).format(args);
    }
}
