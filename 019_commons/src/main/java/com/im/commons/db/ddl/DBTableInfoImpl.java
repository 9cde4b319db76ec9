/*
 * Implements an immutable table description. forTable is the only public way to build one; it
 * fills in defaults and freezes every list into an ImmutableList, so the getters return lists that
 * throw on any change. Identity in equals and hashCode rests only on schema, name and type, while
 * catalog, remarks, columns and keys are carried but not compared.
 */
package com.im.commons.db.ddl;

import com.google.common.collect.ImmutableList;
import com.im.commons.db.util.SchemaQualifiedName;
import java.util.List;
import java.util.Objects;

/**
 * Immutable {@link DBTableInfo}.
 */
public final class DBTableInfoImpl implements DBTableInfo {

    private final String catalog;
    private final String schema;
    private final String name;
    private final Type type;
    private final String remarks;
    private final List<DBColInfo> columns;
    private final List<DBIndexInfo> indexes;
    private final List<DBConstraintInfo> constraints;
    private final List<String> primaryKeyColumns;
    private final String primaryKeyName;

    /**
     * Private, so forTable and copy are the only ways to build one and both pass through these
     * defaults.
     */
    private DBTableInfoImpl(String catalog, String schema, String name, Type type, String remarks, List<DBColInfo> columns,
            List<DBIndexInfo> indexes, List<DBConstraintInfo> constraints, List<String> primaryKeyColumns, String primaryKeyName) {
        this.catalog = catalog;
        this.schema = schema;
        this.name = name;
        this.type = type == null ? Type.TABLE : type;
        this.remarks = remarks;
        // ImmutableList.copyOf throws NullPointerException if any element is null, so every list
        // must hold only non-null entries.
        this.columns = columns == null ? ImmutableList.<DBColInfo>of() : ImmutableList.copyOf(columns);
        this.indexes = indexes == null ? ImmutableList.<DBIndexInfo>of() : ImmutableList.copyOf(indexes);
        this.constraints = constraints == null ? ImmutableList.<DBConstraintInfo>of() : ImmutableList.copyOf(constraints);
        this.primaryKeyColumns = primaryKeyColumns == null ? ImmutableList.<String>of() : ImmutableList.copyOf(primaryKeyColumns);
        this.primaryKeyName = primaryKeyName;
    }

    /**
     * Info of a table or view; null lists are empty and a null type is TABLE.
     */
    public static DBTableInfo forTable(String catalog, String schema, String name, Type type, String remarks,
            List<DBColInfo> columns, List<DBIndexInfo> indexes, List<DBConstraintInfo> constraints,
            List<String> primaryKeyColumns, String primaryKeyName) {
        return new DBTableInfoImpl(catalog, schema, name, type, remarks, columns, indexes, constraints, primaryKeyColumns, primaryKeyName);
    }

    public String getCatalog() {
        return catalog;
    }

    @Override
    public String getSchema() {
        return schema;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String schemaPlusTable() {
        return SchemaQualifiedName.schemaPlusTable(schema, name);
    }

    @Override
    public Type getType() {
        return type;
    }

    public String getRemarks() {
        return remarks;
    }

    @Override
    public List<DBColInfo> getColumns() {
        return columns;
    }

    @Override
    public DBColInfo getColumn(String columnName) {
        // Linear scan that returns the first match, so of two names differing only in case the
        // earlier wins. A null name matches nothing and gives null.
        for (DBColInfo c : columns) {
            if (c.getColumnName().equalsIgnoreCase(columnName)) {
                return c;
            }
        }
        return null;
    }

    @Override
    public List<DBIndexInfo> getIndexInfo() {
        return indexes;
    }

    @Override
    public List<DBConstraintInfo> getConstraints() {
        return constraints;
    }

    @Override
    public List<String> getPrimaryKeyColumns() {
        return primaryKeyColumns;
    }

    public String getPrimaryKeyName() {
        return primaryKeyName;
    }

    @Override
    public DBTableInfo copy() {
        // Passes the current fields through the constructor again, which yields a new object with
        // the same lists and values.
        return new DBTableInfoImpl(catalog, schema, name, type, remarks, columns, indexes, constraints, primaryKeyColumns, primaryKeyName);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DBTableInfoImpl)) {
            return false;
        }
        DBTableInfoImpl o = (DBTableInfoImpl) obj;
        // Two infos for APP.T of type TABLE are equal even if their columns, indexes or catalogs
        // differ.
        return Objects.equals(schema, o.schema) && Objects.equals(name, o.name) && type == o.type;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, which keeps the two consistent.
        return Objects.hash(schema, name, type);
    }

    @Override
    public String toString() {
        // A table T in schema APP with one column ID INTEGER prints as "APP.T [ID INTEGER]";
        // without a schema it starts at the name.
        return (schema == null ? "" : schema + ".") + name + " " + columns;
    }
}
