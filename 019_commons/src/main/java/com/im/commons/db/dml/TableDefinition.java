/*
 * Identifies a table by its schema-qualified name. Equality, hash and text all come from that
 * name, so two definitions of the same table are interchangeable.
 */
package com.im.commons.db.dml;

import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.util.SchemaQualifiedName;

/**
 * A table that SQL statements refer to, by its schema-qualified name.
 */
public final class TableDefinition {

    private final SchemaQualifiedName name;

    public TableDefinition(DBTableInfo tableInfo) {
        // Takes only the schema and the name from the table info; nothing else from it is kept.
        this(new SchemaQualifiedName(tableInfo.getSchema(), tableInfo.getName()));
    }

    public TableDefinition(SchemaQualifiedName name) {
        this.name = name;
    }

    public SchemaQualifiedName getName() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof TableDefinition && name.equals(((TableDefinition) obj).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name.toString();
    }
}
