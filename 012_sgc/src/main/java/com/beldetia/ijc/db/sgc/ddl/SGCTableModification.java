/*
 * Drops the database table behind a table set on one database platform. The drop uses the set's
 * first table descriptor and checks that it is a plain table. It then builds a schema-qualified
 * name and runs the platform's drop statement through the platform's JDBC template.
 */
package com.beldetia.ijc.db.sgc.ddl;

import com.google.common.base.Preconditions;
import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFFeedback;
import com.im.ijcs.api.ddl.TableModification;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class SGCTableModification<T extends TableSetInfo> implements TableModification {

    private static final Logger LOG = Logger.getLogger(SGCTableModification.class.getName());

    /**
     * Table set whose first table descriptor names the table that dropTableSet removes.
     */
    private final T tsi;

    /**
     * Supplies both the dialect-specific drop SQL and the JDBC template that runs it.
     */
    private final DatabasePlatform platform;

    public SGCTableModification(T tsi, DatabasePlatform platform) {
        this.tsi = tsi;
        this.platform = platform;
    }

    public String generateTableStatistics() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void alterTableName(String newName, DFFeedback feedback) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void updateColumnName(int tableIndex, String oldColumnName, String newColumnName, String definition, DFFeedback feedback) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void dropTableSet(DFFeedback feedback) {
        // Only index 0 is used, so the set must hold at least one descriptor; an empty array
        // throws ArrayIndexOutOfBoundsException.
        DBTableInfo ti = tsi.getTableInfos()[0];
        DBTableInfo.Type type = ti.getType();
        // Any other type, such as a view, fails here with IllegalStateException before any SQL is
        // built or run.
        Preconditions.checkState(type == DBTableInfo.Type.TABLE, "Expecting a table, but got: " + type);
        final String tableName = SchemaQualifiedName.schemaPlusTable(ti.getSchema(), ti.getName());
        LOG.log(Level.FINE, "Dropping artifacts for table {0}", tableName);
        final String sql = platform.sqlDropTable(tableName);
        platform.getJdbcTemplate().execute(sql);
        // Logged only after execute returns, so this entry appears only when the drop succeeded.
        LOG.log(Level.INFO, "Dropped table {0}", tableName);
    }

}
