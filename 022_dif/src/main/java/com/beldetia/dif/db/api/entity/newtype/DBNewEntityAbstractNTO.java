/*
 * Holds the options for a new entity whose table is still to be made, and sets at construction a
 * table name derived from the default entity name. tableNameFor normalizes the name, upper-cases
 * it with the US locale, cuts it to the maximum length and places it in the database platform's
 * default schema.
 */
package com.beldetia.dif.db.api.entity.newtype;

import com.beldetia.dif.db.api.entity.DBEntitiesContainer;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.util.Utils;

import java.util.Locale;

/**
 * Options of a new entity with a new table; the table is named after the entity by default, in
 * the schema's default database schema.
 */
public abstract class DBNewEntityAbstractNTO extends DBEntityNTOSupport {

    /**
     * Zero or less means the table name length is not limited.
     */
    private final int maxTableNameLength;
    private boolean createdByImport;

    protected DBNewEntityAbstractNTO(DBEntitiesContainer container, String defaultName, int maxTableNameLength) {
        super(container, defaultName);
        this.maxTableNameLength = maxTableNameLength;
        // Runs inside the constructor, so a subclass override of tableNameFor cannot rely on that
        // subclass's own fields here.
        setTableName(tableNameFor(defaultName));
    }

    /**
     * The table named after the entity, in the schema's default database schema.
     */
    protected SchemaQualifiedName tableNameFor(String entityName) {
        // The US locale keeps the upper-casing independent of the default locale, for example of
        // Turkish dotted i rules.
        String table = Utils.normalize(entityName).toUpperCase(Locale.US);
        if (maxTableNameLength > 0 && table.length() > maxTableNameLength) {
            // With a limit of 5, for example, a normalized ABCDEFG is cut to ABCDE.
            table = table.substring(0, maxTableNameLength);
        }
        return new SchemaQualifiedName(getSchemaImpl().getDatabasePlatform().getDefaultSchemaName(), table);
    }

    /**
     * The name of the primary key column of the new table.
     */
    public abstract String getIdColumnName();

    /**
     * Whether the entity is made by an import (which makes its own indexes).
     */
    public boolean isCreatedByImport() {
        return createdByImport;
    }

    public void setCreatedByImport(boolean createdByImport) {
        this.createdByImport = createdByImport;
    }
}
