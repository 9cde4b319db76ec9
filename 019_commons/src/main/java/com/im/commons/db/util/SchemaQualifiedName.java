/*
 * An immutable pair of an optional schema and a name, which it parses from and writes to dotted
 * text. Every constructor path stores an empty schema as null, so equals and hashCode treat an
 * empty and a null schema alike.
 */
package com.im.commons.db.util;

import com.google.common.base.Strings;
import com.im.commons.db.ddl.DBTableInfo;
import java.util.Objects;

/**
 * A table (or sequence, index...) name with its optional schema; written {@code schema.table}.
 */
public final class SchemaQualifiedName {

    private final String schema;
    private final String table;

    /** @param schema may be null or empty for an unqualified name */
    public SchemaQualifiedName(String schema, String table) {
        this.schema = Strings.emptyToNull(schema);
        this.table = table;
    }

    /** The name of a table. */
    public SchemaQualifiedName(DBTableInfo tableInfo) {
        this(tableInfo.getSchema(), tableInfo.getName());
    }

    public static SchemaQualifiedName of(String schema, String table) {
        return new SchemaQualifiedName(schema, table);
    }

    /** Parses {@code schema.table} or {@code table}, splitting at the first dot. */
    public static SchemaQualifiedName valueOf(String schemaPlusTable) {
        // A null text throws NullPointerException at indexOf.
        String[] parts = splitSchemaFromTable(schemaPlusTable);
        return new SchemaQualifiedName(parts[0], parts[1]);
    }

    /** {@code {schema, table}} of {@code schema.table}; the schema is null when there is none. */
    public static String[] splitSchemaFromTable(String schemaPlusTable) {
        // Splits at the first dot only, e.g. a.b.c gives schema a and table b.c, while .t gives a
        // null schema and table t.
        int dot = schemaPlusTable.indexOf('.');
        if (dot < 0) {
            return new String[]{null, schemaPlusTable};
        }
        return new String[]{Strings.emptyToNull(schemaPlusTable.substring(0, dot)), schemaPlusTable.substring(dot + 1)};
    }

    /** {@code schema.table}, or {@code table} when the schema is null or empty. */
    public static String schemaPlusTable(String schema, String table) {
        // For example, (null, T) and ("", T) both give T, and (S, T) gives S.T.
        return Strings.isNullOrEmpty(schema) ? table : schema + "." + table;
    }

    public String getSchema() {
        return schema;
    }

    public String getTable() {
        return table;
    }

    public String schemaPlusTable() {
        return schemaPlusTable(schema, table);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SchemaQualifiedName)) {
            return false;
        }
        SchemaQualifiedName o = (SchemaQualifiedName) obj;
        // Case matters, so S.T and s.t differ; either part may be null, which Objects.equals and
        // Objects.hash accept.
        return Objects.equals(schema, o.schema) && Objects.equals(table, o.table);
    }

    @Override
    public int hashCode() {
        return Objects.hash(schema, table);
    }

    @Override
    public String toString() {
        return schemaPlusTable();
    }
}
