package com.im.df.impl.db.dao;

import com.beldetia.ijc.db.dao.data.generators.SequenceValueGenerator;
import com.beldetia.ijc.db.dao.data.generators.SequenceValueGeneratorOptions;
import com.beldetia.ijc.mdif.MEntity;
import com.beldetia.ijc.mdif.MField;
import com.im.commons.db.DBType;
import com.im.commons.db.ddl.DBDatabaseInfo.ColumnSQLType;
import com.im.commons.db.ddl.DBDatabaseInfo.DatabaseOperation;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.df.api.support.DFDao;
import com.im.df.api.support.DFUpdateDescription;
import com.im.df.api.support.DFUpdateInfo;
import com.im.df.api.support.DFUpdateResult;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

import static org.junit.Assert.*;

/**
 * The DAO jobs on a real table of each database: count, read, distinct values, insert, update and
 * delete.
 */
@RunWith(Parameterized.class)
public class DaoJobsTest {

    @Parameterized.Parameters(name = "{0}")
    public static List<Object[]> dbs() {
        return Arrays.asList(new Object[]{"derby"}, new Object[]{"postgresql"}, new Object[]{"mariadb"});
    }

    private final String dbName;
    private DaoDb db;
    private String table;
    private MEntity entity;
    private MField name;
    private MField num;
    private DFDao dao;

    public DaoJobsTest(String dbName) {
        this.dbName = dbName;
    }

    @Before
    public void setUp() throws Exception {
        db = DaoDb.get(dbName);
        table = db.table("name VARCHAR(40), num INTEGER");
        entity = db.entity(table);
        name = db.field(entity, "name", String.class, ColumnSQLType.VARCHAR);
        num = db.field(entity, "num", Integer.class, ColumnSQLType.INTEGER);
        dao = DFDaoFactory.createDao(db.platform, entity);
    }

    @After
    public void tearDown() {
        db.drop(table);
    }

    private Comparable<?> insert(String n, Integer k) {
        Map<String, Object> values = new HashMap<>();
        values.put("name", n);
        values.put("num", k);
        DFUpdateInfo info = dao.insert(values, null, DaoDb.env());
        assertTrue(String.valueOf(info.getError()), info.isSuccessful());
        assertEquals(info.getId(), values.get("id"));
        return info.getId();
    }

    private String nameOf(Object id) {
        return db.jt.queryForObject("SELECT name FROM " + table + " WHERE id = ?", String.class, id);
    }

    @Test
    public void insertsCountsAndReadsRowsInParallelSlices() {
        DBType type = dbName.equals("derby") ? DBType.DERBY : dbName.equals("postgresql") ? DBType.POSTGRESQL : DBType.MYSQL;
        assertEquals(type, db.platform.getDBInfo().getDBType());
        assertTrue(dao instanceof PKAfterInsertDao);
        List<Comparable<?>> ids = new ArrayList<>();
        for (int i = 0; i < 150; i++) {
            Comparable<?> id = insert("n" + i, i % 3);
            assertEquals("n" + i, nameOf(id));
            ids.add(id);
        }
        assertEquals(150, dao.getRowCount(DaoDb.env()));

        Map<Comparable<?>, Map<String, Object>> all = dao.getData(ids);
        assertEquals(150, all.size());
        assertEquals("n149", all.get(ids.get(149)).get("name"));
        assertEquals(2, all.get(ids.get(149)).get("num"));

        Map<Comparable<?>, Map<String, Object>> names = dao.getData(ids.subList(0, 120), Collections.singletonList(name));
        assertEquals(120, names.size());
        assertEquals("n7", names.get(ids.get(7)).get("name"));
        assertFalse(names.get(ids.get(7)).containsKey("num"));

        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), new HashSet<>(dao.retrieveDistinctValues("num")));
    }

    @Test
    public void insertWithoutValuesGetsTheGeneratedKey() {
        Map<String, Object> values = new HashMap<>();
        DFUpdateInfo info = dao.insert(values, null, DaoDb.env());
        assertTrue(String.valueOf(info.getError()), info.isSuccessful());
        assertEquals(1, (int) db.jt.queryForObject("SELECT COUNT(*) FROM " + table + " WHERE id = ?", Integer.class, info.getId()));
    }

    /** An existing sequence is refused as a new one's name wherever the database is said to take sequences. */
    @Test
    public void existingSequenceRefusedWhereSequencesAreTaken() {
        String seq = table + "_seq";
        db.jt.execute("CREATE SEQUENCE " + seq);
        SequenceValueGeneratorOptions o = (SequenceValueGeneratorOptions) new SequenceValueGenerator.Factory(db.platform).createOptions(null);
        o.setCreateNew(true);
        o.setSequenceName(new SchemaQualifiedName(null, db.n(seq)));
        db.jt.execute("DROP SEQUENCE " + seq + (dbName.equals("derby") ? " RESTRICT" : ""));
        assertEquals(db.platform.getDBInfo().supportsOperation(DatabaseOperation.SEQUENCES), !o.isValid());
    }

    @Test
    public void updatesByIdsAndAllRowsWithAndWithoutOriginalValues() {
        Comparable<?> a = insert("a", 1);
        Comparable<?> b = insert("b", 2);
        Comparable<?> c = insert("c", 3);

        DFUpdateResult r = dao.update(DFUpdateDescription.create(entity, Arrays.asList(a, b), Collections.singletonMap("name", "x")), false, DaoDb.env());
        assertTrue(r.isSuccessful());
        assertEquals(Arrays.asList(a, b), r.getUpdatedIds());
        assertEquals("x", nameOf(a));
        assertEquals("c", nameOf(c));

        r = dao.update(DFUpdateDescription.create(entity, c, Collections.singletonMap("name", "y")), true, DaoDb.env());
        assertEquals("c", r.getOriginalData().get(c).get("name"));
        assertFalse(r.getOriginalData().get(c).containsKey("id"));
        assertEquals("y", nameOf(c));

        Map<DFUpdateDescription, DFUpdateResult> all = dao.update(Collections.singletonList(
                DFUpdateDescription.create(entity, (List<Comparable<?>>) null, Collections.singletonMap("num", 9))), false, DaoDb.env());
        assertEquals(3, all.values().iterator().next().getUpdatedCount());
        assertEquals(3, (int) db.jt.queryForObject("SELECT COUNT(*) FROM " + table + " WHERE num = 9", Integer.class));

        r = dao.update(DFUpdateDescription.create(entity, (List<Comparable<?>>) null, Collections.singletonMap("num", 5)), true, DaoDb.env());
        assertEquals(3, r.getOriginalData().size());
        assertEquals(9, r.getOriginalData().get(b).get("num"));

        r = dao.update(DFUpdateDescription.create(entity, Collections.singletonList(-1), Collections.singletonMap("num", 1)), false, DaoDb.env());
        assertEquals(0, r.getUpdatedCount());
    }

    @Test
    public void deletesTheIdsThatExist() {
        Comparable<?> a = insert("a", 1);
        Comparable<?> b = insert("b", 2);
        assertEquals(Collections.singletonList(a), dao.deleteIds(Arrays.asList(a, -5), DaoDb.env()));
        assertEquals(1, dao.getRowCount(DaoDb.env()));
        assertEquals("b", nameOf(b));
    }
}
