/*
 * Picks a table as the primary table of a single-table JCC set. A flag computed once in init gates
 * the check, and until init runs every lookup returns null.
 */
package com.beldetia.ijc.db.jcc.tsi;

import com.im.commons.db.DBType;
import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.ijcs.api.ddl.TableManagerAccessor;
import com.im.ijcs.api.ddl.TableSetInfoProvider;

import java.util.List;
import java.util.Map;

public final class JCCTableSetInfoProvider implements TableSetInfoProvider {

    /**
     * Volatile so the value written in init is seen by threads that later call findPrimaryTable.
     */
    private volatile boolean jccRunning = false;

    @Override
    public void init(DatabasePlatform platform) {
        final DBDatabaseInfo dbInfo = platform.getDBInfo();
        // True only on Oracle with the cartridge running and no cartridge owner reported.
        this.jccRunning = dbInfo.getDBType() == DBType.ORACLE
                && dbInfo.isCartridgeRunning()
                && dbInfo.getCartridgeOwner() == null;
    }

    @Override
    public DBTableInfo findPrimaryTable(final DBTableInfo ti, final Context ctx) {
        if (this.jccRunning
                && ti.getType().equals(DBTableInfo.Type.TABLE)) {
            final TableManagerAccessor tma = TableManagerAccessor.get();
            // This checks the platform held by the global accessor, not the one given to init, so
            // both must report Oracle.
            if (tma.getDatabasePlatform().getDBInfo().getDBType() == DBType.ORACLE) {
                final List<DBColInfo> structColumns = JCCTableSetInfo.getStructureColumns(ti);
                if (!structColumns.isEmpty()) {
                    return ti;
                }
            }
        }
        return null;
    }

    @Override
    public TableSetInfo createTableSetInfo(final DBTableInfo primaryTable, final Map<String, DBTableInfo> otherTableInfos) {
        // The other tables are ignored; the set holds the primary table alone.
        return new JCCTableSetInfo(primaryTable);
    }
}
