/*
 * Static helpers that connect entities and fields to their database tables and columns through the
 * DB capabilities attached to them, and that read one field value from a JDBC row. Lookups that
 * require a capability throw IllegalArgumentException when it is missing. columnsForField and
 * columnNamesForField return empty results instead. extractValue builds the field's row mapper,
 * which may combine several columns into one value, and then passes the result through the
 * caller's DFDataConvertor.
 */
package com.im.df.impl.db.dao;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.im.commons.Pair;
import com.im.commons.db.columnhandling.DBValueHandler;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.dml.TableDefinition;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.df.api.capabilities.DBEntityCapability;
import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.chem.Structure;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.support.DFDataConvertor;
import com.im.df.api.util.DIFUtilities;

import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.NbBundle;
import org.springframework.jdbc.core.RowMapper;

public final class DifDaoUtils {

    /**
     * Convenience overload that reads through the capability's value handler.
     */
    public static Object extractValue(final DBFieldCapability cap, final DFDataConvertor convertor, final ResultSet rs) throws SQLException {
        return extractValue(cap.getValueHandler(), convertor, rs);
    }
    private static final Map<Integer, Pair<AtomicLong, AtomicLong>> PERF_STATS = Maps.newConcurrentMap();

    public static Object extractValue(final DBValueHandler valueHandler, final DFDataConvertor convertor, final ResultSet rs) throws SQLException {
        final Object result = extractValueImpl(valueHandler, convertor, rs);
        return result;
    }

    private static void logAccessTimes(final DBValueHandler valueHandler, final long start, final Object result) {
        if (valueHandler.getColumnJdbcTypes().length > 0) {

            long time = System.nanoTime() - start;
            final int jdbcType = valueHandler.getColumnJdbcTypes()[0];
            Pair<AtomicLong, AtomicLong> stats = PERF_STATS.get(jdbcType);
            if (stats == null) {
                stats = Pair.of(new AtomicLong(), new AtomicLong());
                PERF_STATS.put(jdbcType, stats);
            }
            final Pair<Integer, String> sizeAndMsg = getObjectSize(result);
            time = stats.first.addAndGet(time);
            long size = stats.second.addAndGet(sizeAndMsg.first);

            final String typeName = findTypeName(jdbcType);
            TIMER.log(Level.FINE, typeName + " Time [nano]", new Object[]{"Data Access Times", time});
            TIMER.log(Level.FINE, typeName + sizeAndMsg.second, new Object[]{"Data Access Times", size});
        }
    }

    private static Pair<Integer, String> getObjectSize(final Object o) {
        if (o instanceof CharSequence) {
            return Pair.of(((CharSequence) o).length(), " Size [chars]");
        } else if (o instanceof Structure) {
            return Pair.of(((Structure) o).getEncodedMol().length(), " Size [chars]");
        }
        return Pair.of(1, " Count");
    }

    private static String findTypeName(final int jdbcType) {
        try {
            return JDBCType.valueOf(jdbcType).getName();
        } catch (IllegalArgumentException ex) {
            LOG.log(Level.FINEST, null, ex);
            return Types.class.getName() + "(" + jdbcType + ")";
        }
    }

    private static Object extractValueImpl(final DBValueHandler valueHandler, final DFDataConvertor convertor, final ResultSet rs) throws SQLException {
        // A fresh row mapper is created on each call. It reads from the result set's current row,
        // so the caller must already have positioned the cursor.
        final RowMapper mapper = valueHandler.createRowMapper();
        Object assembledVal;
        try {
            assembledVal = mapper.mapRow(rs, 1); //as there might be multiple values(columns) to be bound into one value, we can not use extractValue rs.getObject directly
        } catch (SQLException sqle) {
            LOG.log(Level.INFO, null, sqle);
            assembledVal = null;
        }

        final Object result = convertor.convert(assembledVal, null);
        return result;
    }

    /**
     * Returns the first entity, in schema order, that has a table equal to the given table, or
     * null if none does. With onlyPrimary set, the loop breaks after comparing the first table
     * info, so only each entity's primary table can match.
     */
    public static DFEntity entityForTable(final DFSchema ijcSchema, final TableDefinition table, final boolean onlyPrimary) {
        Preconditions.checkNotNull(ijcSchema, "ijcSchema");
        Preconditions.checkNotNull(table, "table");

        for (final DFEntity en : ijcSchema.getEntities().getItems()) {
            final DBEntityCapability cap = (DBEntityCapability) DIFUtilities.findCapability(en, DBEntityCapability.class);
            for (final DBTableInfo ti : cap.getTableInfos()) {
                if (table.equals(new TableDefinition(ti))) {
                    return en;
                }
                if (onlyPrimary) {
                    break;
                }
            }
        }
        return null;
    }

    /**
     * Index 0 is the entity's primary table, as used by schemaPlusTableForEntity. The lookup
     * throws IllegalArgumentException if the entity has no DB capability, and an out-of-range
     * index throws ArrayIndexOutOfBoundsException.
     */
    public static DBTableInfo tableForEntity(final DFEntity entity, int tableIndex) {
        final DBEntityCapability c = findDBEntityCapability(entity);
        return c == null ? null : c.getTableInfos()[tableIndex];
    }

    /**
     * Throws IllegalArgumentException when the field has no DB capability.
     */
    public static DBTableInfo tableForField(final DFField field) {
        final DBFieldCapability c = findDBFieldCapability(field);
        return c == null ? null : c.getTableInfo();
    }

    public static SchemaQualifiedName schemaPlusTableForEntity(final DFEntity entity) {
        final DBTableInfo ti = tableForEntity(entity, 0);
        return new SchemaQualifiedName(ti);
    }

    /**
     * Unlike the typed lookups below, a field without a DB capability yields an empty list instead
     * of an exception. The LinkedHashSet drops repeated columns while keeping the order of their
     * first occurrence.
     */
    public static List<? extends DBFieldCapability.DBColumn> columnsForField(final DFField field) {
        final DBFieldCapability c = (DBFieldCapability) DIFUtilities.findCapability(field, DBFieldCapability.class);
        if (c != null) {
            final Set<DBFieldCapability.DBColumn> result = Sets.newLinkedHashSet();
            final List<DBFieldCapability.DBColumn> cols = c.getColumns();
            for (final DBFieldCapability.DBColumn col : cols) {
                result.add(col);
            }
            return Lists.newArrayList(result);
        } else {
            return Collections.emptyList();
        }
    }

    public static String[] columnNamesForField(final DFField field) {
        final List<? extends DBFieldCapability.DBColumn> cols = columnsForField(field);
        // Lists.transform gives a lazy view, and toArray copies it into a fresh array, so the
        // names follow the de-duplicated column order.
        final List<? extends String> names = Lists.transform(cols, new Function<DBFieldCapability.DBColumn, String>() {
            @Override
            public String apply(final DBFieldCapability.DBColumn f) {
                return f.getColumnName();
            }
        });
        return names.toArray(new String[names.size()]);
    }

    /**
     * Uses the capability's raw column list with no de-duplication, so entry i matches column i as
     * seen by the value handler. It throws IllegalArgumentException for a field without a DB
     * capability.
     */
    public static DBDatabaseInfo.ColumnSQLType[] columnTypesForField(final DFField fld) {
        final List<DBFieldCapability.DBColumn> cols = findDBFieldCapability(fld).getColumns();
        final DBDatabaseInfo.ColumnSQLType[] types = new DBDatabaseInfo.ColumnSQLType[cols.size()];

        for (int i = 0; i < types.length; i++) {
            types[i] = cols.get(i).getColumnType();
        }
        return types;
    }

    /**
     * Same ordering and failure rules as columnTypesForField, but returns java.sql.Types codes.
     */
    public static int[] jdbcTypesForField(final DFField fld) {
        final List<DBFieldCapability.DBColumn> cols = findDBFieldCapability(fld).getColumns();
        final int[] types = new int[cols.size()];

        for (int i = 0; i < types.length; i++) {
            types[i] = cols.get(i).getJdbcType();
        }
        return types;
    }

    /**
     * Shared guard for the typed lookups: turns a missing capability into an
     * IllegalArgumentException with a localized message.
     */
    private static DBEntityCapability findDBEntityCapability(final DFEntity entity) {
        final DBEntityCapability c = (DBEntityCapability) DIFUtilities.findCapability(entity, DBEntityCapability.class);
        if (c == null) {
            throw new IllegalArgumentException(NbBundle.getMessage(DifDaoUtils.class, "EXC_entityDoesNotBelongToDB"));
        }
        return c;
    }

    private static DBFieldCapability findDBFieldCapability(final DFField field) {
        final DBFieldCapability cap = (DBFieldCapability) DIFUtilities.findCapability(field, DBFieldCapability.class);
        if (cap == null) {
            throw new IllegalArgumentException(NbBundle.getMessage(DifDaoUtils.class, "EXC_fieldDoesNotBelongToDB"));
        }
        return cap;
    }

    private static final java.util.logging.Logger TIMER = Logger.getLogger("TIMER");
    private static final java.util.logging.Logger LOG = Logger.getLogger(DifDaoUtils.class.getName());

    private DifDaoUtils() {
    }
}
