/*
 * Exercises four DAO corners with small hand-made pieces. A two-column value handler maps one
 * "lo-hi" string onto two integer columns and back. A retrieving worker fetches nothing and only
 * echoes the ids of its slice, which exposes how the fork/join split covers a range. Bean
 * introspection reads a sequence generator's name property. A cartridge DAO on Derby, whose
 * proxied call returns two keys, shows that an insert with no single new id still succeeds.
 */
package com.im.df.impl.db.dao;

import com.beldetia.ijc.db.dao.data.generators.SequenceValueGenerator;
import com.beldetia.ijc.db.dao.data.jchem.JChemCartJChemBaseDao;
import com.beldetia.ijc.mdif.MEntity;
import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.columnhandling.DBValueHandler;
import com.im.commons.db.ddl.DBDatabaseInfo.ColumnSQLType;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.df.api.support.DFDao;
import com.im.df.api.support.DFUpdateDescription;
import com.im.df.api.support.DFUpdateInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ForkJoinPool;
import javax.sql.DataSource;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

import static org.junit.Assert.*;

/**
 * DAO edge cases: multi-column binding, split id ranges, sequence names and cartridge inserts.
 */
public class DaoEdgeCasesTest {

    /** Range "lo-hi" kept in two integer columns. */
    private static final class RangeHandler implements DBValueHandler<String> {

        /**
         * Built with db.n exactly like the field's column names in the first test, so the row
         * mapper reads the same columns the field writes.
         */
        private final String[] cols;

        RangeHandler(DaoDb db) {
            cols = new String[]{db.n("lo"), db.n("hi")};
        }

        public Object[] dissasembleValue(Object value) {
            // For "3-7" the parts are "3" and "7", which become Integer 3 and 7 in column order
            // lo, hi.
            String[] parts = ((String) value).split("-");
            return new Object[]{Integer.valueOf(parts[0]), Integer.valueOf(parts[1])};
        }

        public Class<?>[] getDisassembledValuesClasses() {
            return new Class<?>[]{Integer.class, Integer.class};
        }

        public String[] getColumnNames() {
            return cols;
        }

        public int[] getColumnJdbcTypes() {
            return new int[]{Types.INTEGER, Types.INTEGER};
        }

        public ColumnSQLType[] getColumnTypes() {
            return new ColumnSQLType[]{ColumnSQLType.INTEGER, ColumnSQLType.INTEGER};
        }

        public RowMapper<String> createRowMapper() {
            // Rebuilds the string from the two columns, so lo 4 and hi 8 read back as "4-8".
            return (rs, i) -> rs.getInt(cols[0]) + "-" + rs.getInt(cols[1]);
        }

        /**
         * Reuses dissasembleValue so that written values match getDisassembledValuesClasses;
         * indexes gives the statement slot for each column, in getColumnNames order.
         */
        public void bindVariable(PreparedStatement ps, Object value, int[] indexes) throws SQLException {
            Object[] v = dissasembleValue(value);
            ps.setObject(indexes[0], v[0]);
            ps.setObject(indexes[1], v[1]);
        }
    }

    @Test
    public void multiColumnFieldBindsOneValuePerColumn() throws Exception {
        DaoDb db = DaoDb.get("derby");
        String table = db.table("lo INTEGER, hi INTEGER, name VARCHAR(10)");
        try {
            MEntity e = db.entity(table);
            // The result is not kept: the test relies on the TField constructor to attach the
            // field to e, as the later lookup by "range" shows.
            new DaoDb.TField(e, "range", Integer.class, new String[]{db.n("lo"), db.n("hi")},
                    new ColumnSQLType[]{ColumnSQLType.INTEGER, ColumnSQLType.INTEGER}, new RangeHandler(db));
            db.field(e, "name", String.class, ColumnSQLType.VARCHAR);
            DFDao dao = DFDaoFactory.createDao(db.platform, e);
            Map<String, Object> values = new HashMap<>();
            values.put("range", "3-7");
            values.put("name", "r");
            DFUpdateInfo info = dao.insert(values, null, DaoDb.env());
            assertTrue(String.valueOf(info.getError()), info.isSuccessful());
            // lo * 100 + hi packs both columns into one number, so 3 * 100 + 7 = 307 proves that
            // each part went to its own column.
            assertEquals(307, (int) db.jt.queryForObject("SELECT lo * 100 + hi FROM " + table + " WHERE name = 'r'", Integer.class));

            Map<String, Object> update = new HashMap<>();
            update.put("range", "4-8");
            update.put("name", "s");
            assertTrue(dao.update(DFUpdateDescription.create(e, info.getId(), update), false, DaoDb.env()).isSuccessful());
            // Reading back goes through the handler's row mapper, so "4-8" here is rebuilt from
            // the two columns.
            assertEquals("4-8", dao.getData(Collections.singletonList(info.getId())).get(info.getId()).get("range"));
            // 4 * 100 + 8 = 408 after the update, and the name filter confirms that the same row
            // now carries "s".
            assertEquals(408, (int) db.jt.queryForObject("SELECT lo * 100 + hi FROM " + table + " WHERE name = 's'", Integer.class));
        } finally {
            db.drop(table);
        }
    }

    /** Fetches no rows: reports each slice of ids it is asked for. */
    private static final class Slices extends AbstractRetrievingWorker {

        /**
         * lo and hi bound this worker's slice; fetchResults reads them back as start and end.
         */
        Slices(List<Integer> ids, DatabasePlatform p, int lo, int hi) {
            super(ids, Types.INTEGER, Collections.emptyList(), null, Collections.emptyMap(), p, false, lo, hi);
        }

        @Override
        int getDivisor() {
            return 4;
        }

        @Override
        protected AbstractRetrievingWorker forkWorker(int from, int to) {
            // Every forked child shares the same id list and only narrows from and to.
            return new Slices((List<Integer>) ids, platform, from, to);
        }

        @Override
        protected Map<Comparable<?>, Map<String, Object>> fetchResults() {
            Map<Comparable<?>, Map<String, Object>> rows = new HashMap<>();
            // Each id in the slice maps to an empty row, so the keys of the merged map show
            // exactly which ids were covered.
            for (Comparable<?> id : ids.subList(start, end)) {
                rows.put(id, Collections.emptyMap());
            }
            return rows;
        }
    }

    @Test
    public void splitRangeFetchesOnlyItsOwnIds() throws Exception {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < 400; i++) {
            ids.add(i);
        }
        // Only the first 200 of the 400 ids are handed out, so ids 200 to 399 must never appear.
        Map<Comparable<?>, Map<String, Object>> rows = ForkJoinPool.commonPool()
                .invoke(new Slices(ids, DaoDb.get("derby").platform, 0, 200));
        // A size of 200 together with containsAll means no id outside 0 to 199 leaked in and none
        // inside was lost.
        assertEquals(200, rows.size());
        assertTrue(rows.keySet().containsAll(ids.subList(0, 200)));
    }

    @Test
    public void sequenceGeneratorBeanReadsItsSequenceName() throws Exception {
        SequenceValueGenerator gen = new SequenceValueGenerator(DaoDb.get("derby").platform, new SchemaQualifiedName("APP", "SEQ1"));
        // Looks the getter up by bean property name, so the check fails unless a read method for
        // sequenceName follows JavaBeans naming.
        for (PropertyDescriptor pd : Introspector.getBeanInfo(SequenceValueGenerator.class).getPropertyDescriptors()) {
            if (pd.getName().equals("sequenceName")) {
                assertEquals(new SchemaQualifiedName("APP", "SEQ1"), pd.getReadMethod().invoke(gen));
                return;
            }
        }
        // Reached only when introspection finds no sequenceName property.
        fail("no sequenceName property");
    }

    @Test
    public void cartridgeInsertWithoutSingleNewIdIsNoError() throws Exception {
        DaoDb db = DaoDb.get("derby");
        MEntity e = db.entity("cartridge_table");
        DaoDb.TField structure = db.field(e, "cd_structure", byte[].class, ColumnSQLType.BLOB);
        TJChem cap = new TJChem(e);
        cap.setStructureField(structure);
        e.addCapability(cap);
        DFDao dao = DFDaoFactory.createDao(db.platform, e);
        // Even on Derby, the capability makes the factory pick the cartridge DAO.
        assertTrue(dao instanceof JChemCartJChemBaseDao);

        Map<String, Object> call = new HashMap<>();
        // Two keys, 1 and 10, in the returned array mean the insert cannot name one new id.
        call.put("getObject", DaoDb.proxy(Array.class, Collections.singletonMap("getArray", new BigDecimal[]{BigDecimal.ONE, BigDecimal.TEN})));
        Object cs = DaoDb.proxy(java.sql.CallableStatement.class, call);
        Object con = DaoDb.proxy(java.sql.Connection.class, Collections.singletonMap("prepareCall", cs));
        ((JChemCartJChemBaseDao) dao).setJdbcTemplate(new JdbcTemplate(
                (DataSource) DaoDb.proxy(DataSource.class, Collections.singletonMap("getConnection", con))));

        DFUpdateInfo info = dao.insert(Collections.singletonMap("cd_structure", "CCO"), null, DaoDb.env());
        // Rethrown with the DAO's own error text, so a failure shows why the insert was refused.
        if (!info.isSuccessful()) {
            throw new AssertionError(info.getError());
        }
        // With two keys returned, the id stays unset instead of one being picked.
        assertNull(info.getId());
    }
}
