/*
 * Holds Oracle's database info: the two cartridge flags fixed by OracleDatabasePlatform at
 * construction. It also maps NUMBER columns so that decimal and plain NUMBERs stay apart from the
 * integer NUMBER of the base type table.
 */
package com.im.commons.db.oracle;

import com.im.commons.db.DBType;
import com.im.commons.db.ddl.AbstractDBInfo;

/**
 * Database info of Oracle, with whether the chemistry cartridge is installed and running, as the
 * platform found when it made this.
 */
public final class OracleDbInfo extends AbstractDBInfo {

    private final boolean cartridgeInstalled;
    private final boolean cartridgeRunning;

    public OracleDbInfo(String dbIdentifierQuoteString, boolean cartridgeInstalled, boolean cartridgeRunning) {
        super(DBType.ORACLE, dbIdentifierQuoteString);
        this.cartridgeInstalled = cartridgeInstalled;
        this.cartridgeRunning = cartridgeRunning;
    }

    /**
     * A NUMBER with a scale keeps it, and one without precision (size 0, as the driver reports a
     * plain NUMBER) stays plain NUMBER; the type table's NUMBER is the integer one, NUMBER(size).
     */
    @Override
    public NativeType nativeType(int jdbcType, String suppliedType, int size, int scale) {
        // For example, NUMBER with size 10 and scale 2 keeps both, and size 0 with scale 0 stays
        // plain NUMBER. Size 10 with scale 0 falls to the base lookup, and a negative scale is
        // stored as 0.
        if ("NUMBER".equalsIgnoreCase(suppliedType) && (scale != 0 || size <= 0)) {
            return new PlatformNativeType(jdbcType, "NUMBER", size, Math.max(scale, 0), "NUMBER");
        }
        return super.nativeType(jdbcType, suppliedType, size, scale);
    }

    @Override
    public boolean isCartridgeInstalled() {
        return cartridgeInstalled;
    }

    @Override
    public boolean isCartridgeRunning() {
        return cartridgeRunning;
    }
}
