/*
 * Lists the database-neutral column kinds; getId returns the constant's own name, such as INTEGER.
 */
package com.im.commons.db.ddl;

/**
 * Database-neutral kinds of column, as fields see them. The id is the SQL name of the kind.
 */
public enum GenericColumnType {

    INTEGER, FLOAT, TEXT, BOOLEAN, DATE, BINARY, URL;

    public String getId() {
        return name();
    }
}
