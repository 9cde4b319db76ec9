/*
 * Runs the data-access jobs on Derby, PostgreSQL and MariaDB in turn; each test gets a fresh table
 * with a required name column and a nullable num column. setUp creates the table and promotes it
 * to a standard entity of a fresh schema. It then resolves the two column ids, the entity data
 * provider and a factory-made DAO. tearDown releases the environment lock and drops the table. The
 * tests call both the provider and the DAO, so both paths get covered.
 */
package com.im.df.impl.db.dao;

import com.beldetia.dif.db.api.schema.DBSchemaImpl;
import com.beldetia.dif.db.impl.entity.DBStandardEntity;
import com.beldetia.ijc.db.dao.data.generators.SequenceValueGenerator;
import com.beldetia.ijc.db.dao.data.generators.SequenceValueGeneratorOptions;
import com.im.commons.db.DBType;
import com.im.commons.db.ddl.DBDatabaseInfo.DatabaseOperation;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.DBEntityCapability;
import com.im.df.api.capabilities.StandardEntityCapability;
import com.im.df.api.ddl.DFEntities;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.dml.DFEntityDataProviders;
import com.im.df.api.support.DFDao;
import com.im.df.api.support.DFUpdateDescription;
import com.im.df.api.support.DFUpdateInfo;
import com.im.df.api.support.DFUpdateResult;
import com.im.ijcs.api.ddl.dto.EntityInfo;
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
 * The DAO jobs on a plain table of each database, promoted to an entity of a database schema:
 * count, read, distinct values, insert, update and delete; and a new table of such an entity.
 */
@RunWith(Parameterized.class)
public class DaoJobsTest {

    @Parameterized.Parameters(name = "{0}")
    public static List<Object[]> dbs() {
        return Arrays.asList(new Object[]{"derby"}, new Object[]{"postgresql"}, new Object[]{"mariadb"});
    }

    private final String dbName;
    private DaoDb db;
    private DBSchemaImpl schema;
    private DFEnvironmentRW env;
    private String table;
    private DFEntity entity;
    private DFEntityDataProvider edp;
    private DFDao dao;
    /**
     * Field ids that the promoted entity gives to the name and num columns, used as keys in every
     * value map.
     */
    private String name;
    private String num;

    public DaoJobsTest(String dbName) {
        this.dbName = dbName;
    }

    @Before
    public void setUp() throws Exception {
        db = DaoDb.get(dbName);
        table = db.table("name VARCHAR(40) NOT NULL, num INTEGER");
        schema = db.schema();
        env = DaoDb.env(schema);
        entity = DaoDb.promote(schema, table, StandardEntityCapability.class, env);
        name = db.id(entity, "name");
        num = db.id(entity, "num");
        edp = DFEntityDataProviders.find(entity);
        dao = DFDaoFactory.createDao(db.platform, entity);
    }

    @After
    public void tearDown() {
        // Released before the drop; env was opened over this test's schema in setUp.
        env.getLock().release();
        db.drop(table);
    }

    private Comparable<?> insert(String n, Integer k) {
        Map<String, Object> values = new HashMap<>();
        values.put(name, n);
        values.put(num, k);
        // Goes through the provider rather than dao, so every row made by this helper takes the
        // provider's insert path.
        DFUpdateInfo info = edp.insert(values, null, env);
        assertTrue(String.valueOf(info.getError()), info.isSuccessful());
        // The insert also writes the new key into the given map, under the id field's id, and that
        // key must equal the reported id.
        assertEquals(info.getId(), values.get(entity.getIdField().getId()));
        return info.getId();
    }

    private String nameOf(Object id) {
        // Reads through the plain template, bypassing the DAO, so this check does not depend on
        // the code under test.
        return db.jt.queryForObject("SELECT name FROM " + table + " WHERE id = ?", String.class, id);
    }

    @Test
    public void promotedTableInsertsCountsAndReadsRowsInParallelSlices() {
        // MariaDB is expected to report the MYSQL type.
        DBType type = dbName.equals("derby") ? DBType.DERBY : dbName.equals("postgresql") ? DBType.POSTGRESQL : DBType.MYSQL;
        assertEquals(type, db.platform.getDBInfo().getDBType());
        // Rebuilding from the entity's stored description and field infos must give back a
        // standard entity.
        DFEntity rebuilt = schema.rebuildEntity((EntityInfo) ((DBStandardEntity) entity).getXmlBean(),
                schema.getFieldInfos(entity.getId()), env);
        assertTrue(rebuilt instanceof DBStandardEntity);
        // Three fields: the key plus name and num.
        assertEquals(3, rebuilt.getFields().getItems().size());
        // The promoted table gets the DAO that learns the key after the insert.
        assertTrue(dao instanceof PKAfterInsertDao);
        List<Comparable<?>> ids = new ArrayList<>();
        // num cycles through 0, 1 and 2, so the last row, 149, gets 149 % 3 = 2, and the distinct
        // values checked later are exactly those three.
        for (int i = 0; i < 150; i++) {
            Comparable<?> id = insert("n" + i, i % 3);
            assertEquals("n" + i, nameOf(id));
            ids.add(id);
        }
        assertEquals(150, edp.getRowCount(env));

        Map<Comparable<?>, Map<String, Object>> all = dao.getData(ids);
        assertEquals(150, all.size());
        assertEquals("n149", all.get(ids.get(149)).get(name));
        assertEquals(2, all.get(ids.get(149)).get(num));

        DFField nameField = entity.getFields().findItemById(name);
        // Asking for the name field alone returns rows only for the 120 ids requested, and those
        // rows carry no num.
        Map<Comparable<?>, Map<String, Object>> names = edp.getData(ids.subList(0, 120), Collections.singleton(nameField), env);
        assertEquals(120, names.size());
        assertEquals("n7", names.get(ids.get(7)).get(name));
        assertFalse(names.get(ids.get(7)).containsKey(num));

        // Compared as sets, since neither the order of the values nor duplicates are pinned.
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), new HashSet<>(dao.retrieveDistinctValues(num)));
    }

    @Test
    public void rowTheTableRefusesComesBackAsAnError() {
        // Only num is given while name is NOT NULL, so the database refuses the row; the provider
        // reports this as an error instead of throwing.
        DFUpdateInfo info = edp.insert(new HashMap<>(Collections.singletonMap(num, 1)), null, env);
        assertFalse(info.isSuccessful());
        assertNotNull(info.getError());
        // The refused insert left no row behind.
        assertEquals(0, edp.getRowCount(env));
    }

    /** An existing sequence is refused as a new one's name wherever the database is said to take sequences. */
    @Test
    public void existingSequenceRefusedWhereSequencesAreTaken() {
        String seq = table + "_seq";
        db.jt.execute("CREATE SEQUENCE " + seq);
        // Options are made with no prior options, then set to create a new sequence under the name
        // of one that already exists.
        SequenceValueGeneratorOptions o = (SequenceValueGeneratorOptions) new SequenceValueGenerator.Factory(db.platform).createOptions(null);
        o.setCreateNew(true);
        o.setSequenceName(new SchemaQualifiedName(null, db.n(seq)));
        // The drop comes before isValid, so the verdict relies on what the options learned while
        // the sequence still existed; Derby requires RESTRICT in DROP SEQUENCE.
        db.jt.execute("DROP SEQUENCE " + seq + (dbName.equals("derby") ? " RESTRICT" : ""));
        // Where the platform takes no sequences, the options must count as valid.
        assertEquals(db.platform.getDBInfo().supportsOperation(DatabaseOperation.SEQUENCES), !o.isValid());
    }

    @Test
    public void updatesByIdsAndAllRowsWithAndWithoutOriginalValues() {
        Comparable<?> a = insert("a", 1);
        Comparable<?> b = insert("b", 2);
        Comparable<?> c = insert("c", 3);

        // Through the provider, a list of two ids updates only those rows, and c keeps its name.
        Map<DFUpdateDescription, DFUpdateResult> rs = edp.update(Collections.singletonList(
                DFUpdateDescription.create(entity, Arrays.asList(a, b), Collections.singletonMap(name, "x"))), env);
        DFUpdateResult r = rs.values().iterator().next();
        assertTrue(r.isSuccessful());
        assertEquals(Arrays.asList(a, b), r.getUpdatedIds());
        assertEquals("x", nameOf(a));
        assertEquals("c", nameOf(c));

        // true asks for the original values, which come back without the id field.
        r = dao.update(DFUpdateDescription.create(entity, c, Collections.singletonMap(name, "y")), true, env);
        assertEquals("c", r.getOriginalData().get(c).get(name));
        assertFalse(r.getOriginalData().get(c).containsKey(entity.getIdField().getId()));
        assertEquals("y", nameOf(c));

        // The cast selects the create overload that takes a list; a null list updates every row,
        // so all three get num 9.
        Map<DFUpdateDescription, DFUpdateResult> all = dao.update(Collections.singletonList(
                DFUpdateDescription.create(entity, (List<Comparable<?>>) null, Collections.singletonMap(num, 9))), false, env);
        assertEquals(3, all.values().iterator().next().getUpdatedCount());
        assertEquals(3, (int) db.jt.queryForObject("SELECT COUNT(*) FROM " + table + " WHERE num = 9", Integer.class));

        // With originals requested over all rows, each of the three rows comes back holding its
        // previous num, 9.
        r = dao.update(DFUpdateDescription.create(entity, (List<Comparable<?>>) null, Collections.singletonMap(num, 5)), true, env);
        assertEquals(3, r.getOriginalData().size());
        assertEquals(9, r.getOriginalData().get(b).get(num));

        // An id that matches no row is not an error; it only updates zero rows.
        r = dao.update(DFUpdateDescription.create(entity, Collections.singletonList(-1), Collections.singletonMap(num, 1)), false, env);
        assertEquals(0, r.getUpdatedCount());
    }

    @Test
    public void deletesTheIdsThatExist() {
        Comparable<?> a = insert("a", 1);
        Comparable<?> b = insert("b", 2);
        // -5 matches no row, so only a is reported; the DAO returns the deleted ids, the provider
        // a count.
        assertEquals(Collections.singletonList(a), dao.deleteIds(Arrays.asList(a, -5), env));
        assertEquals(1, edp.deleteIds(Collections.singletonList(b), env));
        assertEquals(0, edp.getRowCount(env));
    }

    @Test
    public void newTableGeneratesTheKeys() {
        // An entity made from scratch gets a new table of its own, whose name is read back for the
        // drop.
        DFEntity e = DFEntities.createStandardEntity(schema, "Samples " + table, env);
        DFEntityDataProvider p = DFEntityDataProviders.find(e);
        try {
            // Empty value maps, so the key alone must be generated, and it must differ between the
            // two rows.
            DFUpdateInfo first = p.insert(new HashMap<>(), null, env);
            DFUpdateInfo second = p.insert(new HashMap<>(), null, env);
            assertTrue(String.valueOf(first.getError()), first.isSuccessful() && second.isSuccessful());
            assertNotEquals(first.getId(), second.getId());
            assertEquals(2, p.getRowCount(env));
            // Reading back with only the id field still returns the row under its key.
            assertEquals(Collections.singleton(second.getId()), p.getData(Collections.singletonList(second.getId()),
                    Collections.singleton(e.getIdField()), env).keySet());
        } finally {
            db.drop(((DBEntityCapability) e).getTableName());
        }
    }
}
