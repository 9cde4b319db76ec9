/*
 * Holds the options for making an entity over a table that already exists and checks the chosen
 * table. getErrorMessage extends the base validation: the table is looked up in the schema's
 * database items cache only when the base reports no error. A table that acceptsTable refuses gets
 * its own message. The id field's column is the first primary key column of that table, and its
 * field type is always the integer one.
 */
package com.beldetia.dif.db.api.entity.newtype;

import com.beldetia.dif.db.api.entity.DBEntitiesContainer;
import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.db.util.SchemaQualifiedName;

import java.util.List;

/**
 * Options of a new entity over an existing table: the id field is over the table's primary key.
 */
public class DBExistingEntityNTO extends DBEntityNTOSupport {

    public static final String INTEGER_ID_FIELD_TYPE =
            "IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBIntegerImpl";

    private final String entityType;

    public DBExistingEntityNTO(DBEntitiesContainer container, String defaultEntityName, String entityType) {
        super(container, defaultEntityName);
        this.entityType = entityType;
    }

    /**
     * Called once the options are made.
     */
    public void init() {
    }

    public String getEntityType() {
        return entityType;
    }

    /**
     * Whether the table can be chosen for this new type.
     */
    public boolean acceptsTable(DBTableInfo table) {
        return true;
    }

    /**
     * Also the new type's refusal of the chosen table.
     */
    @Override
    public String getErrorMessage() {
        String error = super.getErrorMessage();
        // The table is looked up only when the base check passes. A name the cache does not know
        // gives null, which leaves the base result unchanged.
        DBTableInfo ti = error == null ? getTableInfo() : null;
        return ti == null || acceptsTable(ti) ? error : "The table " + getTableName() + " cannot be used for this entity type";
    }

    private DBTableInfo getTableInfo() {
        SchemaQualifiedName name = getTableName();
        TableSetInfo tsi = name == null ? null : getSchemaImpl().getDBItemsCache().getTableSetInfo(name);
        // Only the first table of the cached set is used.
        return tsi == null ? null : tsi.getTableInfos()[0];
    }

    /**
     * The table's primary key column, or null without a table or a primary key.
     */
    public DBColInfo getIdFieldColumnInfo() {
        DBTableInfo ti = getTableInfo();
        if (ti == null) {
            return null;
        }
        List<String> pk = ti.getPrimaryKeyColumns();
        // With a composite key only the first key column is taken; an empty key list gives null.
        return pk.isEmpty() ? null : ti.getColumn(pk.get(0));
    }

    public String getIdFieldType() {
        return INTEGER_ID_FIELD_TYPE;
    }
}
