/*
 * Builds one promote-field operation definition for a single existing column. Three factories fix
 * the field name, the type string and the JDBC type for structure, primary-key id and plain
 * columns. Optional setters then add the operation that creates the table and the required flag.
 * build() hands everything to OperationDefinitionFactory as one-element column lists.
 */
package com.beldetia.dif.db.support.field;

import com.beldetia.dif.db.api.schema.DBSchemaImpl;
import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.util.Utils;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;

import java.sql.Types;
import java.util.Collections;

/**
 * Builds the operation that makes a field over an existing column (or a column of a table made in
 * the same batch).
 */
public final class PromoteFieldBuilder {

    /**
     * Prepended to a kind name to make the field type string, e.g. TYPE_PREFIX + "DBIntegerImpl"
     * for integer columns.
     */
    public static final String TYPE_PREFIX = "IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_";
    public static final String STRUCTURE_FIELD_TYPE =
            "IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBJChemStructureImpl";

    private final DBSchemaImpl schema;
    private final String entityId;
    private final String fieldName;
    private final String columnName;
    private final int tableIndex;
    private final String type;
    private final int jdbcType;
    /**
     * Stays null except for id fields; build() then makes a fresh GUID, so each build() call of
     * such a builder gives another field id.
     */
    private String fieldId;
    /**
     * Null unless setTableCreationOperationId is called; it is passed to the operation as is.
     */
    private String tableCreationOperationId;
    /**
     * FALSE unless a factory or setRequired changes it.
     */
    private AbstractFieldInfo.Required required = AbstractFieldInfo.Required.FALSE;

    private PromoteFieldBuilder(DBSchemaImpl schema, String entityId, String fieldName, String columnName, int tableIndex,
            String type, int jdbcType) {
        this.schema = schema;
        this.entityId = entityId;
        this.fieldName = fieldName;
        this.columnName = columnName;
        this.tableIndex = tableIndex;
        this.type = type;
        this.jdbcType = jdbcType;
    }

    /**
     * A structure field over the column.
     */
    public static PromoteFieldBuilder promoteStructureFieldBuilder(DBSchemaImpl schema, String entityId, String fieldName,
            String columnName, int tableIndex) {
        return new PromoteFieldBuilder(schema, entityId, fieldName, columnName, tableIndex, STRUCTURE_FIELD_TYPE, Types.OTHER);
    }

    /**
     * The integer id field over the primary key column, of the given id (the one its entity names).
     */
    public static PromoteFieldBuilder promoteIdFieldBuilder(DBSchemaImpl schema, String entityId, String fieldId, String columnName) {
        // The field is named after the column, uses table index 0 and is AUTO required, so the
        // per-column required flag in build() comes out false.
        PromoteFieldBuilder b = new PromoteFieldBuilder(schema, entityId, columnName, columnName, 0, TYPE_PREFIX + "DBIntegerImpl", Types.INTEGER);
        b.fieldId = fieldId;
        return b.setRequired(AbstractFieldInfo.Required.AUTO);
    }

    /**
     * A field named like the column, of the basic data type of the column's JDBC type; null for a
     * column of another type.
     */
    public static PromoteFieldBuilder promoteColumnBuilder(DBSchemaImpl schema, String entityId, DBColInfo column, int tableIndex) {
        String kind;
        // Example: a VARCHAR column "NAME" gives a field "NAME" of type TYPE_PREFIX +
        // "DBTextImpl", required when the column is. An ARRAY or NCLOB column falls to default and
        // gives null, so callers must check for null.
        switch (column.getJdbcType()) {
            case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT:
                kind = "DBIntegerImpl";
                break;
            case Types.FLOAT: case Types.REAL: case Types.DOUBLE: case Types.NUMERIC: case Types.DECIMAL:
                kind = "DBFloatField";
                break;
            case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR: case Types.NCHAR: case Types.NVARCHAR:
            case Types.LONGNVARCHAR: case Types.CLOB:
                kind = "DBTextImpl";
                break;
            case Types.BIT: case Types.BOOLEAN:
                kind = "DBBooleanImpl";
                break;
            case Types.DATE: case Types.TIME: case Types.TIMESTAMP:
                kind = "DBDateImpl";
                break;
            case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB:
                kind = "DBBinaryImpl";
                break;
            default:
                return null;
        }
        String name = column.getColumnName();
        return new PromoteFieldBuilder(schema, entityId, name, name, tableIndex, TYPE_PREFIX + kind, column.getJdbcType())
                .setRequired(column.isRequired() ? AbstractFieldInfo.Required.TRUE : AbstractFieldInfo.Required.FALSE);
    }

    /**
     * The step that makes the table of the column, when it is made in the same batch.
     */
    public PromoteFieldBuilder setTableCreationOperationId(String id) {
        this.tableCreationOperationId = id;
        return this;
    }

    /**
     * Returns this so calls chain, as the factories do.
     */
    public PromoteFieldBuilder setRequired(AbstractFieldInfo.Required required) {
        this.required = required;
        return this;
    }

    public OperationDefinition build() {
        // Each list holds one entry for the single column, and the explicit String type argument
        // types the null entry. Only Required.TRUE marks the column required, so AUTO and FALSE
        // both give false.
        return OperationDefinitionFactory.promoteField(schema.getId(), entityId, fieldId != null ? fieldId : Utils.createGuid(),
                Collections.singletonList(columnName), Collections.singletonList(jdbcType),
                Collections.<String>singletonList(null), null, tableCreationOperationId, fieldName, type, tableIndex,
                required, Collections.singletonList(required == AbstractFieldInfo.Required.TRUE), null);
    }
}
