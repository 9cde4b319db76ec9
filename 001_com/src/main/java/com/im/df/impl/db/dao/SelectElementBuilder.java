/*
 * Builds, for a list of fields, the SQL select columns each field needs, taken from its DB
 * capability's table, columns and join. The field list is copied once at creation. The map is
 * built on the first request and cached, so later calls return the same map.
 */
package com.im.df.impl.db.dao;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.im.commons.db.dml.SQLJoin;
import com.im.commons.db.dml.SQLSelectColumn;
import com.im.commons.db.dml.SQLSelectElement;
import com.im.commons.db.dml.TableColumn;
import com.im.commons.db.dml.TableDefinition;
import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.ddl.DFField;
import com.im.df.api.util.DIFUtilities;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class SelectElementBuilder {

    private final ImmutableList<DFField> fields;
    /**
     * Null until getSelectElements first runs.
     */
    private Map<DFField, SQLSelectElement[]> selectElements;

    static SelectElementBuilder create(List<DFField> fields) {
        return new SelectElementBuilder(fields);
    }

    private SelectElementBuilder(List<DFField> fields) {
        this.fields = ImmutableList.copyOf(fields);
    }

    /**
     * synchronized so that concurrent first calls build the map only once.
     */
    synchronized Map<DFField, SQLSelectElement[]> getSelectElements() {
        if (selectElements == null) {
            selectElements = build();
        }
        return selectElements;
    }

    /**
     * The LinkedHashMap keeps the keys in list order. Fields with no DB capability get no entry,
     * while a field whose columns are all invalid still gets an entry with an empty array.
     */
    private Map<DFField, SQLSelectElement[]> build() {
        final Map<DFField, SQLSelectElement[]> select = new LinkedHashMap<>();
        for (final DFField fld : fields) {
            final DBFieldCapability cap = (DBFieldCapability) DIFUtilities.
                    findCapability(fld, DBFieldCapability.class);
            if (cap != null) {
                final List<DBFieldCapability.DBColumn> cols = cap.getColumns();
                final TableDefinition table = new TableDefinition(cap.getTableInfo());
                final SQLJoin join = cap.getJoin();
                final List<SQLSelectColumn> els = Lists.newArrayList();
                for (DBFieldCapability.DBColumn col : cols) {
                    if (!col.isColumnValid()) {
                        continue;
                    }
                    // Every column of a field carries the capability's join.
                    final SQLSelectColumn el = new SQLSelectColumn(
                            new TableColumn(table, col.getColumnName(),
                                    col.getJdbcType()),
                            join);
                    els.add(el);
                }
                select.put(fld, els.toArray(new SQLSelectColumn[els.size()]));
            }
        }
        return select;
    }

}
