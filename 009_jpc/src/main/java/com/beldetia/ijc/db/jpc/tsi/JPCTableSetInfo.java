/*
 * Describes a table set backed by the structure cartridge, whose first table info holds the
 * structure columns. Structure columns are those whose native type is MOLECULE, compared
 * case-insensitively, and the instance helpers scan only the first table. The set declares no
 * joins, and clone builds a new set from copies of each table info.
 */
package com.beldetia.ijc.db.jpc.tsi;

import com.beldetia.ijc.db.postgresql.PostgreDBColInfo;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.db.dml.SQLJoin;

import java.util.Collections;
import java.util.List;

/**
 * Represents a JChem PostgreSQL cartridge table set info. Database tables must contain MOLECULE columns, otherwise
 * integration of the related tables cannot be performed.
 */
public final class JPCTableSetInfo extends TableSetInfo {

    public static final String TYPE = "JPCTableSetInfo";

    public JPCTableSetInfo(DBTableInfo... tables) {
        super(tables);
    }

    public static List<DBColInfo> getStructureColumns(DBTableInfo table) {
        ImmutableList.Builder<DBColInfo> result = ImmutableList.builder();
        for (DBColInfo column : table.getColumns()) {
            String nativeType = column.getNativeType().getNativeType();
            // The comparison ignores case, so molecule and Molecule also count.
            if ("MOLECULE".equalsIgnoreCase(nativeType)) {
                result.add(column);
            }
        }
        // Columns keep their table order, and a table with no MOLECULE column yields an empty
        // list.
        return result.build();
    }

    public List<DBColInfo> getStructureColumns() {
        // Only the first table is scanned. A set with no tables would throw
        // ArrayIndexOutOfBoundsException here.
        DBTableInfo ti = tableInfos[0];
        return getStructureColumns(ti);
    }

    public List<String> getStructureColumnTypes() {
        List<String> types = Lists.newArrayList();
        for (DBColInfo structColumn : getStructureColumns()) {
            // Columns of any other class are skipped, so this list can be shorter than
            // getStructureColumns.
            if (structColumn instanceof PostgreDBColInfo) {
                PostgreDBColInfo postgreMol = (PostgreDBColInfo) structColumn;
                String type = postgreMol.getMoleculeType();
                types.add(type);
            }
        }
        return Collections.unmodifiableList(types);
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public SQLJoin[] getJoins() {
        // Returns a single NO_JOIN entry, not an empty array.
        return new SQLJoin[] { SQLJoin.NO_JOIN };
    }

    @Override
    public TableSetInfo clone() {
        DBTableInfo[] clonedInfos = new DBTableInfo[tableInfos.length];
        for (int i=0; i<tableInfos.length; ++i) {
            // Each table info is copied with copy() rather than shared with this set.
            clonedInfos[i] = this.tableInfos[i].copy();
        }
        return new JPCTableSetInfo(clonedInfos);
    }
}
