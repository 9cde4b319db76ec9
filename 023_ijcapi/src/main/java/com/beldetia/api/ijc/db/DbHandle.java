/*
 * Value object naming a database product, derived from a JDBC URI. Equality and hash follow the
 * lower-case product name only.
 */
package com.beldetia.api.ijc.db;

import java.util.Locale;

/**
 * Names the database product behind a JDBC connection URI. Handles are equal when they name the
 * same product, so they can key per-database lookups and templates.
 */
public final class DbHandle {

    private static final String[] PRODUCTS = {"derby", "postgresql", "sqlserver", "oracle", "mysql", "mariadb"};

    private final String product;

    private DbHandle(String product) {
        this.product = product;
    }

    /**
     * The first colon-separated segment of the URI that names a known product decides, ignoring
     * case: "jdbc:derby:memory:x" gives "derby". A URI naming no known product is rejected.
     */
    public static DbHandle forUri(String uri) {
        if (uri == null || !uri.startsWith("jdbc:")) {
            throw new IllegalArgumentException("Expecting 'jdbc:<...>' uri: " + uri);
        }
        for (String part : uri.split(":")) {
            for (String product : PRODUCTS) {
                if (product.equalsIgnoreCase(part)) {
                    return new DbHandle(product);
                }
            }
        }
        throw new IllegalArgumentException("Unsupported database type: " + uri);
    }

    /** Lower-case product name, e.g. "postgresql". */
    public String getProduct() {
        return product;
    }

    @Override
    public boolean equals(Object obj) {
        // Null or another class gives false.
        return obj instanceof DbHandle && ((DbHandle) obj).product.equals(product);
    }

    @Override
    public int hashCode() {
        return product.hashCode();
    }

    @Override
    public String toString() {
        // Locale.ROOT keeps the upper-casing independent of the default locale.
        return product.toUpperCase(Locale.ROOT);
    }
}
