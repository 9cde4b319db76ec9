/*
 * Describes a table set built around one table, whose structure columns are that table's CLOB
 * columns. It reports a fixed type name and no joins, and it can clone itself.
 */
package com.beldetia.ijc.db.jcc.tsi;

import com.google.common.collect.ImmutableList;
import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.db.dml.SQLJoin;

import java.util.List;

public final class JCCTableSetInfo extends TableSetInfo {

    public static final String TYPE = "JCCTableSetInfo";

    public JCCTableSetInfo(final DBTableInfo... tableInfos) {
        super(tableInfos);
    }

    // Structure columns are the CLOB columns of the table
    public static List<DBColInfo> getStructureColumns(final DBTableInfo ti) {
        final ImmutableList.Builder<DBColInfo> result = ImmutableList.builder();
        for (final DBColInfo column : ti.getColumns()) {
            // Columns are chosen by their native SQL type. A table with two CLOB columns yields
            // both, in column order, and a table with none yields an empty list.
            if (column.getNativeType().getColumnType() == DBDatabaseInfo.ColumnSQLType.CLOB) {
                result.add(column);
            }
        }
        return result.build();
    }

    public List<DBColInfo> getStructureColumns() {
        // Only the first table is used, so the table array must not be empty or this index throws.
        final DBTableInfo ti = this.tableInfos[0];
        return getStructureColumns(ti);
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public SQLJoin[] getJoins() {
        // The array always has exactly one entry, NO_JOIN, so the set never joins tables.
        return new SQLJoin[] {SQLJoin.NO_JOIN};
    }

    @Override
    public TableSetInfo clone() {
        final DBTableInfo[] clonedInfos = new DBTableInfo[tableInfos.length];
        // Each entry is replaced by its copy() result in a new array. The clone is rebuilt as this
        // subclass, so it keeps the JCC type and join behaviour.
        for (int i = 0; i < tableInfos.length; i++) {
            clonedInfos[i] = tableInfos[i].copy();
        }
        return new JCCTableSetInfo(clonedInfos);
    }
}
