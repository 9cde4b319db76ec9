package com.im.df.impl.db.dao;

import com.beldetia.ijc.db.dao.data.jchem.JChemBaseDao;
import com.beldetia.ijc.mdif.MEntity;
import com.beldetia.ijc.mdif.MEnvironment;
import com.im.commons.db.datasource.BaseDataSource;
import com.im.commons.db.ddl.DBDatabaseInfo.ColumnSQLType;
import com.im.commons.progress.DFLock;
import com.im.df.api.support.DFDao;
import com.im.df.api.support.DFUpdateDescription;
import com.im.df.api.support.DFUpdateInfo;
import com.im.df.api.support.DFUpdateResult;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Rows of a structure table on PostgreSQL, written through the structure table's update handler.
 */
public class JChemBaseDaoTest {

    private DaoDb db;
    private String table;
    private MEntity entity;
    private TJChem cap;
    private DFDao dao;

    @Before
    public void setUp() throws Exception {
        db = DaoDb.get("postgresql");
        table = "dao_jchem_" + System.nanoTime() % 100000;
        db.jt.execute("CREATE TABLE " + table + " (cd_id SERIAL PRIMARY KEY, cd_structure TEXT, name VARCHAR(20))");
        entity = db.entity(table, "cd_id");
        DaoDb.TField structure = db.field(entity, "cd_structure", String.class, ColumnSQLType.LONGVARCHAR);
        db.field(entity, "name", String.class, ColumnSQLType.VARCHAR);
        cap = new TJChem.Base(entity);
        cap.setStructureField(structure);
        entity.addCapability(cap);
        dao = DFDaoFactory.createDao(db.platform, entity);
    }

    @After
    public void tearDown() {
        db.drop(table);
    }

    private static Map<String, Object> row(String mol, String name) {
        Map<String, Object> values = new HashMap<>();
        values.put("cd_structure", mol);
        if (name != null) {
            values.put("name", name);
        }
        return values;
    }

    private String col(String col, Object id) {
        return db.jt.queryForObject("SELECT " + col + " FROM " + table + " WHERE cd_id = ?", String.class, id);
    }

    @Test
    public void insertsUnderOneLockFiltersDuplicatesAndGivesTheConnectionBackOnUnlock() throws Exception {
        assertTrue(dao instanceof JChemBaseDao);
        BaseDataSource ds = (BaseDataSource) db.platform.getDataSource();
        int active = ds.getNumActive();
        TJChem.Lockable lockable = new TJChem.Lockable();
        entity.getDataProvider().setLockable(lockable);
        MEnvironment env = DaoDb.env();
        DFLock lock = lockable.obtainLock("insert");
        env.setLock(lock);

        DFUpdateInfo a = dao.insert(row("CCO", "ethanol"), null, env);
        DFUpdateInfo b = dao.insert(row("CCC", null), null, env);
        assertTrue(String.valueOf(a.getError()), a.isSuccessful() && b.isSuccessful());
        assertEquals("ethanol", col("name", a.getId()));
        assertEquals("CCC", col("cd_structure", b.getId()));
        assertNull(col("name", b.getId()));

        cap.setDuplicateFiltering(true, env);
        DFUpdateInfo dup = dao.insert(row("CCO", "again"), null, env);
        assertTrue(dup.isDuplicate());
        assertEquals(a.getId(), dup.getId());
        assertEquals(active + 1, ds.getNumActive());
        lock.release();
        assertEquals(active, ds.getNumActive());
        assertEquals(2, dao.getRowCount(env));
    }

    @Test
    public void updatesStructuresAndDataAndDeletesRows() {
        MEnvironment env = DaoDb.env();
        Comparable<?> a = dao.insert(row("CCO", "a"), null, env).getId();
        Comparable<?> b = dao.insert(row("CCN", "b"), null, env).getId();

        DFUpdateResult r = dao.update(DFUpdateDescription.create(entity, b, row("c1ccccc1", "benzene")), true, env);
        assertTrue(String.valueOf(r.getException()), r.isSuccessful());
        assertEquals(Collections.singletonList(b), r.getUpdatedIds());
        assertEquals("CCN", r.getOriginalData().get(b).get("cd_structure"));
        assertEquals("c1ccccc1", col("cd_structure", b));
        assertEquals("benzene", col("name", b));

        r = dao.update(DFUpdateDescription.create(entity, a, Collections.singletonMap("name", "x")), false, env);
        assertEquals(Collections.singletonList(a), r.getUpdatedIds());
        assertEquals("x", col("name", a));

        dao.deleteIds(Collections.singletonList(a), env);
        assertEquals(1, dao.getRowCount(env));
        assertEquals("benzene", dao.getData(Collections.singletonList(b)).get(b).get("name"));
    }
}
