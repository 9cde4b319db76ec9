/*
 * Describes one index as its name, uniqueness, kind, domain type name and ordered columns. Each
 * Column pairs a column name with its sort direction, and toString prints the index compactly.
 */
package com.im.commons.db.ddl;

/**
 * One index of a table.
 */
public final class DBIndexInfo {

    /** A column of the index. */
    public static final class Column {

        private final String columnName;
        private final boolean ascending;

        public Column(String columnName, boolean ascending) {
            this.columnName = columnName;
            this.ascending = ascending;
        }

        public String getColumnName() {
            return columnName;
        }

        public boolean isAscending() {
            return ascending;
        }

        @Override
        public String toString() {
            // Ascending is the default, so only descending columns get a suffix, as in "COL2
            // DESC".
            return columnName + (ascending ? "" : " DESC");
        }
    }

    private final String name;
    private final boolean unique;
    private final String indexType;
    private final String indexTypeName;
    /**
     * Stored and returned as the same array, so writing to the result of getColumns changes this
     * index.
     */
    private final Column[] columns;

    /**
     * @param indexType kind of index, e.g. BTREE, HASH, DOMAIN
     * @param indexTypeName name of a domain index's type, else null
     */
    public DBIndexInfo(String name, boolean unique, String indexType, String indexTypeName, Column[] columns) {
        this.name = name;
        this.unique = unique;
        this.indexType = indexType;
        this.indexTypeName = indexTypeName;
        this.columns = columns;
    }

    public String getName() {
        return name;
    }

    public boolean isUnique() {
        return unique;
    }

    public String getIndexType() {
        return indexType;
    }

    public String getIndexTypeName() {
        return indexTypeName;
    }

    public Column[] getColumns() {
        return columns;
    }

    @Override
    public String toString() {
        // An index IDX_A on COL1 and COL2 descending prints as "IDX_A[COL1, COL2 DESC]".
        return name + java.util.Arrays.toString(columns);
    }
}
