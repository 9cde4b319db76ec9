/*
 * Supplies vendor-specific SQL fragments as one shared constant per database: an expression for
 * the current time and a column list for reading a CLOB. forUri picks the constant from a JDBC
 * URI. The private constructor limits implementations to those declared here.
 */
package com.beldetia.ijc.commons.schemamodel.jdbc;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.text.MessageFormat;

/**
 * Provides SQL templates for various database vendors/products.
 *
 */
abstract class SimpleSqlTemplates {
    private static final SimpleSqlTemplates DERBY = new SimpleSqlTemplates() {
        @Override
        public String sqlNow() {
            return "CURRENT_TIMESTAMP";
        }

        @Override
        public String sqlClobData(String columnName) {
            return columnName;
        }
    };
    private static final SimpleSqlTemplates ORACLE = new SimpleSqlTemplates() {
        @Override
        public String sqlNow() {
            return "SYSDATE";
        }

        @Override
        public String sqlClobData(String columnName) {
            // Each {0} placeholder becomes the column name, giving three result columns. The first
            // is the CLOB itself, set only for values of 4000 or more characters. The second is a
            // VARCHAR2 copy named {0}_STR, set only for shorter values, and the third is the
            // length as {0}_LEN. OptimizedRowMapper.getClobAsString uses {0}_LEN to choose between
            // them.
            return MessageFormat.format("CASE WHEN LENGTH({0}) >= 4000 "+"THEN {0} ELSE NULL END AS {0}, "+
                    "CASE WHEN LENGTH({0}) < 4000 THEN CAST(SUBSTR({0}, 1, 4000) AS VARCHAR2(4000)) ELSE NULL END AS {0}_STR, "+
                    "LENGTH({0}) AS {0}_LEN", columnName);
        }
    };
    private static final SimpleSqlTemplates MYSQL = new SimpleSqlTemplates() {
        @Override
        public String sqlNow() {
            return "CURRENT_TIMESTAMP()";
        }

        @Override
        public String sqlClobData(String columnName) {
            return columnName;
        }
    };
    private static final SimpleSqlTemplates SQLSERVER = new SimpleSqlTemplates() {
        @Override
        public String sqlNow() {
            return "GETDATE()";
        }

        @Override
        public String sqlClobData(String columnName) {
            return columnName;
        }
    };
    private static final SimpleSqlTemplates POSTGRESQL = new SimpleSqlTemplates() {
        @Override
        public String sqlNow() {
            return "current_timestamp";
        }

        @Override
        public String sqlClobData(String columnName) {
            return columnName;
        }
    };

    public static SimpleSqlTemplates forUri(String uri) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(uri), "Empty or null 'uri'");
        Preconditions.checkArgument(uri.startsWith("jdbc:"), "Expecting 'jdbc:<...>' uri: "+uri);
        // The URI is split on every colon and the parts are scanned left to right, and the first
        // part that equals a known vendor name, ignoring case, wins. For example,
        // jdbc:derby:memory:test gives DERBY, while jdbc:h2:mem has no matching part and ends in
        // IllegalStateException.
        String[] parts = uri.split(":");
        for (String part : parts) {
            if ("derby".equalsIgnoreCase(part)) {
                return DERBY;
            } else if ("oracle".equalsIgnoreCase(part)) {
                return ORACLE;
            } else if ("mysql".equalsIgnoreCase(part)) {
                return MYSQL;
            } else if ("sqlserver".equalsIgnoreCase(part)) {
                return SQLSERVER;
            } else if ("postgresql".equalsIgnoreCase(part)) {
                return POSTGRESQL;
            }
        }
        throw new IllegalStateException("Unsupported database type: "+uri);
    }

    public abstract String sqlNow();

    public abstract String sqlClobData(String columnName);

    private SimpleSqlTemplates() {
    }
}
