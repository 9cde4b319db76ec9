package com.im.df.impl.db.dao;

import com.beldetia.dif.db.api.schema.DBSchemaImpl;
import com.beldetia.ijc.mdif.builders.EntityBuilder;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.DBEntityCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.dml.DFEntityDataProviders;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

import static org.junit.Assert.*;

/**
 * Entities of plain tables on each database: re-created with their tables by the entity builder.
 */
@RunWith(Parameterized.class)
public class EntityTablesTest {

    @Parameterized.Parameters(name = "{0}")
    public static List<Object[]> dbs() {
        return Arrays.asList(new Object[]{"derby"}, new Object[]{"postgresql"}, new Object[]{"mariadb"});
    }

    private final String dbName;

    public EntityTablesTest(String dbName) {
        this.dbName = dbName;
    }

    @Test
    public void deleteIfExistsRecreatesTheEntityAndItsTable() throws Throwable {
        DaoDb db = DaoDb.get(dbName);
        DBSchemaImpl schema = db.schema();
        String name = "Tubes" + System.nanoTime();
        DFEntity first = EntityBuilder.newStandardEntity(schema, name).buildEntity();
        String table = ((DBEntityCapability) first).getTableName();
        DFEnvironmentRW env = DaoDb.env(schema);
        try {
            assertTrue(DFEntityDataProviders.find(first).insert(new HashMap<>(), null, env).isSuccessful());
        } finally {
            env.getLock().release();
        }
        DFEntity second = EntityBuilder.newStandardEntity(schema, name).deleteIfExists(true).buildEntity();
        try {
            assertNotSame(first, second);
            assertEquals(Collections.singletonList(second), schema.getEntities().getItems());
            assertEquals(0, (int) db.jt.queryForObject("SELECT COUNT(*) FROM " + table, Integer.class));
        } finally {
            db.drop(table);
        }
    }
}
