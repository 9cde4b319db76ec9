/*
 * Extends the platform with builders for the program's own metadata tables: CREATE statements,
 * version reads and writes, and parameterized queries over schema items, item info, authorities
 * and sharing. The ordered name list lets setup code create the tables with referenced ones first,
 * or drop them in the reverse order. Every query's parameter order is fixed by its comment, and
 * callers must bind in exactly that order.
 */
package com.im.commons.db;

import java.util.List;

/**
 * A platform that also speaks the SQL of the program's own metadata tables (IJC_SCHEMA,
 * IJC_CUSTOM_ITEMS and the others). Queries take their values as parameters, in the order given
 * for each.
 */
public interface DatabasePlatformX extends DatabasePlatform {

    /** Names of the metadata tables, each after the tables it refers to. */
    List<String> getMetaTableNamesSorted();

    /** Column type of long text. */
    String typeClob();

    /**
     * Returns DDL text only; when running this and the other sqlCreate* builders, follow
     * getMetaTableNamesSorted so that each table's referenced tables exist first.
     */
    String sqlCreateIJCSchemaTable();

    String sqlCreateIJCUserTable();

    /** The custom items table (layout of version 5.12). */
    String sqlCreateIJCGenericsTableV512();

    String sqlCreateIJCGenericsSharingTable();

    String sqlCreateIJCItemUserTable();

    String sqlCreateIJCItemInfoTable();

    String sqlCreateIJCConnectStructureMappingTable();

    String sqlCreateIJCConnectCustomItemsTable();

    String sqlCreateIJCApiKeysTable();

    String sqlCreateIJCSecurityInfoTable();

    /**
     * The foreign key from the security authorities to this table comes separately from
     * sqlCreateIJCSecurityAuthoritiesAuthoritiesFK, to be run once both tables exist.
     */
    String sqlCreateIJCAuthoritiesTable();

    String sqlCreateIJCSchemaAuthoritiesTable();

    /** The foreign key from the security authorities to the authorities. */
    String sqlCreateIJCSecurityAuthoritiesAuthoritiesFK();

    /** The legacy IJC_VIEWS table, kept empty for old clients. */
    String sqlCreateFakeIJCViewsTable();

    /** Replaces an IJC_VIEWS table that has an ID column by a new, empty legacy one. */
    String[] sqlUpdateIJCViewsTable();

    /**
     * Like the other create builders, only text; the changes log built by the next method is a
     * separate table.
     */
    String sqlCreateIJCInvocationLogTable();

    String sqlCreateIJCChangesLogTable();

    /** The version: parameters generic type, implementation type. */
    String sqlGetDBSchemaVersion();

    /** Insert parameters: generic type, implementation type, version; update: version, generic type, implementation type. */
    String sqlSetDBSchemaVersion(boolean insert);

    /** Schema items of one generic type: parameter generic type. */
    String sqlSelectFromIjcSchemaByType();

    /** Items of one schema: parameter schema id. */
    String sqlSelectFromIjcSchema();

    /** Next item index: parameters schema id, parent id, generic type. */
    String sqlSchemaMetaDataNextIndex();

    /** Parameters: schema id, item id, index, generic type, implementation type, parent id, value. */
    String sqlSchemaMetaDataInsert();

    /** Parameters: schema id, item id, info type. */
    String sqlSelectFromIjcItemInfo();

    /** Parameters: schema id, item id, info type. */
    String sqlSelectFromIjcSecurityInfo();

    /** Authorities and their descriptions, by rank. */
    String sqlSelectFromIjcAuthorities();

    /** Parameters: authority, description, rank. */
    String getAddUserRoleSql();

    /** The custom items' data column in a select list. */
    String sqlDataColumn();

    /** Parameters: schema id, custom item id. */
    String sqlQueryForCustomItemSharing();

    /** Parameters: schema id, custom item id. */
    String sqlDeleteSharing();

    /** Parameters: schema id, custom item id, authority, privilege. */
    String sqlInsertSharing();
}
