package com.beldetia.ijc.db.jpc.tsi;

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

/**
 * Tablesets that are recognized as Jchem PostgreSQL compatible will have {@link com.beldetia.ijc.db.jpc.tsi.JPCTableSetInfo}
 * representation.
 * TSI creation depends on the JPC cartridge availability on the database. If the cartridge is not running on the
 * DBMS the {@link #jpcRunning} flag is false, and {@link #findPrimaryTable} finds no primary table.
 */
public final class JPCTableSetInfoProvider implements TableSetInfoProvider {

    /**
     * Stays false until init runs, so findPrimaryTable returns null before then. Being volatile
     * makes the value written by init visible to other threads.
     */
    private volatile boolean jpcRunning = false;

    public JPCTableSetInfoProvider() {
    }

    public void init(DatabasePlatform platform) {
        DBDatabaseInfo dbInfo = platform.getDBInfo();
        jpcRunning = (dbInfo.getDBType() == DBType.POSTGRESQL) && dbInfo.isCartridgeRunning();
    }

    @Override
    public DBTableInfo findPrimaryTable(DBTableInfo table, Context ctx) {
        // Only plain tables with at least one MOLECULE column become their own primary table.
        if (jpcRunning && table.getType().equals(DBTableInfo.Type.TABLE)) {
            TableManagerAccessor tma = TableManagerAccessor.get();
            // The database type of the current platform is checked again, separately from the
            // platform passed to init.
            DBType dbtype = tma.getDatabasePlatform().getDBInfo().getDBType();
            if (dbtype == DBType.POSTGRESQL) {
                List<DBColInfo> structColumns = JPCTableSetInfo.getStructureColumns(table);
                if (!structColumns.isEmpty()) {
                    return table;
                }
            }
        }
        return null;
    }

    @Override
    public TableSetInfo createTableSetInfo(DBTableInfo primaryTable, Map<String, DBTableInfo> tables) {
        // The tables map is ignored; the set holds only the primary table.
        return new JPCTableSetInfo(primaryTable);
    }

}
