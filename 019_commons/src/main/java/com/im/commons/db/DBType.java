/*
 * Lists the supported database products, each with a display name and a fetch size that callers
 * can put on statements; ORACLE carries 10 where every other product carries 100.
 */
package com.im.commons.db;

/**
 * The database products the program works with.
 */
public enum DBType {

    DERBY("Apache Derby", 100),
    MYSQL("MySQL", 100),
    ORACLE("Oracle", 10),
    POSTGRESQL("PostgreSQL", 100),
    SQLSERVER("Microsoft SQL Server", 100);

    private final String displayName;
    private final int preferedFetchSize;

    DBType(String displayName, int preferedFetchSize) {
        this.displayName = displayName;
        this.preferedFetchSize = preferedFetchSize;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** Rows fetched per round trip that suit this product; Oracle's driver default is 10. */
    public int getPreferedFetchSize() {
        return preferedFetchSize;
    }
}
