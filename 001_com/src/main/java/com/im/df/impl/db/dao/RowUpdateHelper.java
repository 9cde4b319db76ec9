/*
 * Updates rows of one entity's table through Spring's JdbcTemplate, and can first read the
 * affected rows' current values. Field ids from the caller's map are resolved to DFField objects.
 * Rows are matched either by the id field, kept in orderedKeys, or by a caller-supplied where
 * element. execute() runs the read first, with this object as the PreparedStatementCreator for the
 * SELECT, and then the UPDATE from generateSQL with this object as its PreparedStatementSetter, so
 * the saved values are those from before the change. Both binding paths walk the LinkedHashMaps in
 * insertion order, which keeps parameters aligned with the generated placeholders.
 */
package com.im.df.impl.db.dao;

import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.columnhandling.ColumnHandler;
import com.im.commons.db.dml.SQLElementFactory;
import com.im.commons.db.dml.SQLJoin;
import com.im.commons.db.dml.SQLSelectStatement;
import com.im.commons.db.dml.SQLWhereClauseCompositeElement;
import com.im.commons.db.dml.SQLWhereClauseElement;
import com.im.commons.db.dml.SQLWhereClauseTermElement;
import com.im.commons.db.dml.TableColumn;
import com.im.commons.db.dml.TableDefinition;
import com.im.commons.db.dml.TermEncoder;
import com.im.commons.db.util.DBUtils;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.util.DIFUtilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.PreparedStatementSetter;

public final class RowUpdateHelper implements PreparedStatementSetter,
        PreparedStatementCreator {

    /**
     * Key fields and values for the WHERE clause: it holds the id field when built from an id and
     * stays empty when a where element is used. Its insertion order fixes the order of the key
     * parameters.
     */
    private LinkedHashMap<DFField, Object> orderedKeys;
    /**
     * Fields to set and their new values, in the caller map's iteration order; these are also the
     * fields read back when saveData is on.
     */
    private LinkedHashMap<DFField, Object> orderedData;
    /**
     * Caller-supplied row filter; when null, the WHERE clause is built from orderedKeys instead.
     */
    private SQLWhereClauseElement whereEl;
    private boolean saveData;
    /**
     * Set only by the field-set constructor; execute then skips the UPDATE and returns -1.
     */
    private boolean dontUpdate;
    /**
     * Result of the pre-update read, a map from id value to a map of field id to value; it stays
     * null when saveData is off.
     */
    private Object savedData;
    private final DFDaoSupport daoSupport;

    /**
     * Maps each field name to itself. Only the keys matter, because the constructor that uses this
     * never runs an UPDATE, so the values are never written.
     */
    private static Map<String, Object> createMap(Set<String> fields) {
        final Map<String, Object> map = new HashMap<>();
        for (final String field : fields) {
            map.put(field, field);
        }
        return map;
    }

    /**
     * Targets the single row whose id field equals id; the keys of data are field ids of the
     * entity.
     */
    public RowUpdateHelper(Object id, Map<String, Object> data,
            DFDaoSupport daoSupport) {
        this.daoSupport = daoSupport;
        orderedKeys = new LinkedHashMap<>();
        orderedData = new LinkedHashMap<>();
        orderedKeys.put(getIdField(), id);
        initMap(data, orderedData);
    }

    private DFField getIdField() {
        return daoSupport.getIdField();
    }

    private DFEntity getEntity() {
        return daoSupport.getEntity();
    }

    private DatabasePlatform getPlatform() {
        return daoSupport.getPlatform();
    }

    private JdbcTemplate getJdbcTemplate() {
        return daoSupport.getJdbcTemplate();
    }

    private String getIdentifierQuoteString() {
        return daoSupport.getIdentifierQuoteString();
    }

    /**
     * Targets the rows matched by whereEl; orderedKeys stays empty, so no key parameters are
     * bound.
     */
    RowUpdateHelper(SQLWhereClauseElement whereEl, Map<String, Object> data,
            DFDaoSupport daoSupport) {
        this.daoSupport = daoSupport;
        orderedKeys = new LinkedHashMap<>();
        this.whereEl = whereEl;
        orderedData = new LinkedHashMap<>();
        initMap(data, orderedData);
    }

    /**
     * Read-only form: with saveData set, execute fetches the named fields for the rows matched by
     * whereEl, and it never updates.
     */
    public RowUpdateHelper(SQLWhereClauseElement whereEl, Set<String> fields,
            DFDaoSupport daoSupport) {
        this(whereEl, createMap(fields), daoSupport);
        dontUpdate = true;
    }

    public boolean isSaveData() {
        return saveData;
    }

    public void setSaveData(boolean saveData) {
        this.saveData = saveData;
    }

    public int execute() {
        final DFEntity entity = getEntity();
        if (saveData) {
            // When the id is not among the data fields, it is put first so rows can be keyed by
            // it, and dontGetId makes the extractor drop it from each row's map. For example, data
            // {name} gives fieldList [id, name] and rows like {name=...} keyed by the id value.
            boolean dontGetId = false;
            final ArrayList<DFField> fieldList = new ArrayList<>();
            if (!orderedData.keySet().contains(entity.getIdField())) {
                fieldList.add(entity.getIdField());
                dontGetId = true;
            }
            fieldList.addAll(orderedData.keySet());
            final SQLResultsetExtractor extractor = SQLResultsetExtractor.create(fieldList,
                    entity.getIdField(), dontGetId);
            // Passing this makes JdbcTemplate call createPreparedStatement to build the SELECT.
            savedData = getJdbcTemplate().query(
                    this,
                    extractor);
        }
        int rows = -1;
        if (!dontUpdate) {
            final String sql = generateSQL();
            // Passing this makes JdbcTemplate call setValues to bind the placeholders in sql.
            rows = getJdbcTemplate().update(sql, this);
        }
        return rows;
    }

    /**
     * Unchecked view of savedData; it is null until execute has run with saveData on.
     */
    public Map<Object, Map<String, Object>> getSavedData() {
        return (Map) savedData;
    }

    @Override
    public PreparedStatement createPreparedStatement(Connection conn) throws SQLException {
        final SQLElementFactory sqlf = new SQLElementFactory(getPlatform().getDBInfo());
        final SQLSelectStatement stmt = sqlf.createSelectStatement();
        Set<DFField> fields = new HashSet<DFField>(orderedData.keySet());
        fields.add(getEntity().getIdField());
        for (DFField f : fields) {
            final DBFieldCapability dbfc = DIFUtilities.findCapability(f,
                    DBFieldCapability.class);
            if ((dbfc != null) && dbfc.getColumns().get(0).isColumnValid()) {
                stmt.addSelectElement(sqlf.createSelectColumn(
                        new TableDefinition(dbfc.getTableInfo()),
                        dbfc.getColumns().get(0).getColumnName(),
                        dbfc.getColumns().get(0).getJdbcType(),
                        SQLJoin.NO_JOIN));
            }
        }
        // With no where element, each key field becomes an equality test on its first column,
        // ANDed together, and its value is bound below in the same order.
        if (whereEl == null) {
            for (DFField f : orderedKeys.keySet()) {
                final DBFieldCapability dbfc = DIFUtilities.findCapability(f,
                        DBFieldCapability.class);
                if (dbfc != null) {
                    stmt.addWhereClauseElement(sqlf.createWhereClauseTermElement(
                            new TableColumn(
                                    new TableDefinition(dbfc.getTableInfo()),
                                    dbfc.getColumns().get(0).getColumnName(),
                                    dbfc.getColumns().get(0).getJdbcType()),
                            SQLWhereClauseTermElement.SQL_OPERATORS.EQUALS),
                            SQLWhereClauseCompositeElement.Type.AND);
                }
            }
        } else {
            stmt.addWhereClauseElement(whereEl,
                    SQLWhereClauseCompositeElement.Type.AND);
        }
        final String sql = stmt.generateSql();
        final PreparedStatement ps = conn.prepareStatement(sql);
        if (orderedKeys != null) {
            // bindFieldValues returns the index to use next, so each call continues where the
            // previous one stopped.
            int counter = 1;
            for (Map.Entry<DFField, Object> e : orderedKeys.entrySet()) {
                final DFField fld = e.getKey();
                final Object value = e.getValue();
                counter = DFDaoCommon.bindFieldValues(getPlatform(), ps, fld, value, counter);
            }
        }
        return ps;
    }

    /**
     * Each key is looked up by id among the entity's fields; orderedMap's order follows the
     * iteration order of the given map.
     */
    private void initMap(Map<String, Object> map,
            final LinkedHashMap<DFField, Object> orderedMap) {
        Iterator<Map.Entry<String, Object>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            final Map.Entry<String, Object> e = it.next();
            final DFField f = getEntity().getFields().findItemById(e.getKey());
            orderedMap.put(f, e.getValue());
        }
    }

    /**
     * Unlike the SELECT, the SET list covers every column of each data field. With key fields, the
     * platform formats the UPDATE from the comma-joined SET fragments and the AND-joined WHERE
     * fragments. Otherwise the statement is assembled here, and whereEl is rendered through a
     * TermEncoder.
     */
    private String generateSQL() {
        final SchemaQualifiedName table = DifDaoUtils.schemaPlusTableForEntity(getEntity());
        final List<String> updates = new ArrayList<>();
        Iterator<Map.Entry<DFField, Object>> it = orderedData.entrySet().iterator();
        String sql;
        while (it.hasNext()) {
            Map.Entry<DFField, Object> entry = it.next();
            final DFField fld = entry.getKey();
            appendColumnWithPlaceholder(fld, updates);
        }
        if (whereEl == null) {
            final List<String> wheres = new ArrayList<String>();
            it = orderedKeys.entrySet().iterator();
            while (it.hasNext()) {
                final Map.Entry<DFField, Object> entry = it.next();
                final DFField fld = entry.getKey();
                appendColumnWithPlaceholder(fld, wheres);
            }
            sql = getPlatform().sqlUpdateRow(
                    table,
                    DBUtils.join(updates, ", "),
                    DBUtils.join(wheres, " AND "));
        } else {
            final StringBuilder buf = new StringBuilder();
            buf.append("UPDATE ");
            buf.append(table);
            buf.append(" SET ");
            Iterator<String> it2 = updates.iterator();
            int i = 0;
            while (it2.hasNext()) {
                if (i > 0) {
                    buf.append(", ");
                }
                buf.append(it2.next());
                i++;
            }
            final StringBuilder whereBuf = new StringBuilder();
            whereEl.appendTo(whereBuf, new TermEncoder(getPlatform().getDBInfo()));
            // An empty rendered filter leaves out the WHERE keyword, so the UPDATE then applies to
            // every row of the table.
            if (whereBuf.length() > 0) {
                buf.append("\n WHERE ");
                buf.append(whereBuf);
            }
            sql = buf.toString();
        }
        return sql;
    }

    /**
     * Adds one "quoted column = placeholder" fragment per column of the field. The placeholder
     * text comes from the column handler chosen for that column and the entry at the same index in
     * getColumnClasses, so the two lists must line up.
     */
    private void appendColumnWithPlaceholder(final DFField fld, final List<String> list) {
        final DBFieldCapability cap = DIFUtilities.findCapability(fld,
                DBFieldCapability.class);
        final List<DBFieldCapability.DBColumn> cols = cap.getColumns();
        for (int i = 0; i < cols.size(); i++) {
            final DBFieldCapability.DBColumn col = cols.get(i);
            final ColumnHandler ch = DFDaoCommon.getColumnHandler(col, cap.getColumnClasses()[i],
                    getPlatform());
            list.add(getIdentifierQuoteString() + col.getColumnName()
                    + getIdentifierQuoteString() + " = "
                    + ch.createPlaceHolder());
        }
    }

    @Override
    public void setValues(PreparedStatement stmt) throws SQLException {
        int counter = 1;
        Iterator<Map.Entry<DFField, Object>> it = orderedData.entrySet().iterator();
        while (it.hasNext()) {
            final Map.Entry e = it.next();
            final DFField fld = (DFField) e.getKey();
            final Object value = e.getValue();
            counter = DFDaoCommon.bindFieldValues(getPlatform(), stmt, fld, value, counter);
        }
        if (orderedKeys != null) {
            it = orderedKeys.entrySet().iterator();
            while (it.hasNext()) {
                final Map.Entry e = it.next();
                final DFField fld = (DFField) e.getKey();
                final Object value = e.getValue();
                counter = DFDaoCommon.bindFieldValues(getPlatform(), stmt, fld, value, counter);
            }
        }
    }
}
