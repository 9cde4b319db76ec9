/*
 * Validates a table name and an optional schema and renders them as either name or schema.name for
 * splicing into SQL text. Each part must start with a letter and contain only letters, digits and
 * underscores, otherwise construction throws IllegalArgumentException.
 */
package com.beldetia.ijc.commons.schemamodel.jdbc;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.regex.Pattern;

/**
 * Holds a schema qualified identifier reference.
 *
 */
final class SchemaQualifiedName {
    private static final Pattern SQL_IDENTIFIER = Pattern.compile("[a-zA-Z][a-zA-Z0-9_]*");
    private final String schema;
    private final String name;
    private final String schemaQualifiedName;

    public static SchemaQualifiedName of(String schema, String name) {
        return new SchemaQualifiedName(schema, name);
    }

    /**
     * Splits at the first dot only, so "APP.IJC_USER" gives schema APP and name IJC_USER. In
     * "A.B.C" the name becomes "B.C", which fails the identifier check. Text without a dot becomes
     * an unqualified name.
     */
    public static SchemaQualifiedName of(String schemaQualifiedName) {
        int dot = schemaQualifiedName.indexOf('.');
        if (dot != -1) {
            String schema = schemaQualifiedName.substring(0, dot);
            String name = schemaQualifiedName.substring(dot+1);
            return new SchemaQualifiedName(schema, name);
        } else {
            return new SchemaQualifiedName(null, schemaQualifiedName);
        }
    }

    private SchemaQualifiedName(String schema, String name) {
        // A null or empty schema is stored as null and left out of toString, so of("", "T1")
        // prints T1 while of("APP", "T1") prints APP.T1.
        if (Strings.isNullOrEmpty(schema)) {
            this.schema = null;
            this.name = checkIdentifier(name);
            this.schemaQualifiedName = this.name;
        } else {
            this.schema = checkIdentifier(schema);
            this.name = checkIdentifier(name);
            this.schemaQualifiedName = this.schema+"."+this.name;
        }
    }

    private static String checkIdentifier(String identifier) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(identifier), "Null or empty identifier");
        Preconditions.checkArgument(SQL_IDENTIFIER.matcher(identifier).matches(), "Invalid SQL identifier: '"+identifier+"'");
        return identifier;
    }


    public String getSchema() {
        return schema;
    }

    public String getName() {
        return name;
    }
	
	@Override
	public String toString() {
		return schemaQualifiedName;
	}
}
