package com.im.df.impl.db.dao;

import com.beldetia.dif.db.api.schema.DBSchemaImpl;
import com.beldetia.ijc.mdif.builders.EntityBuilder;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.DBEntityCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.dml.DFEntityDataProviders;
import com.im.df.api.support.DFUpdateInfo;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

import static org.junit.Assert.*;

/**
 * New fields of a new plain entity, each over a new column of its table, built by the entity
 * builder and holding the values written through the entity's data provider.
 */
@RunWith(Parameterized.class)
public class NewFieldsTest {

    @Parameterized.Parameters(name = "{0}")
    public static List<Object[]> dbs() {
        return Arrays.asList(new Object[]{"derby"}, new Object[]{"postgresql"}, new Object[]{"mariadb"});
    }

    private final String dbName;

    public NewFieldsTest(String dbName) {
        this.dbName = dbName;
    }

    @Test
    public void builtFieldsHoldTheValuesInserted() throws Throwable {
        DaoDb db = DaoDb.get(dbName);
        DBSchemaImpl schema = db.schema();
        EntityBuilder b = EntityBuilder.newStandardEntity(schema, "Racks " + System.nanoTime() % 100000);
        b.addTextField("Label").addIntField("Slots").addFloatField("Weight").addDateField("Made on").addBooleanField("Checked");
        DFEntity e = b.buildEntity();
        try {
            Date made = new Date(86_400_000L * 20_000);
            Map<String, Object> values = new HashMap<>();
            values.put(b.getField("Label").getId(), "R1");
            values.put(b.getField("Slots").getId(), 12);
            values.put(b.getField("Weight").getId(), 2.5);
            values.put(b.getField("Made on").getId(), made);
            values.put(b.getField("Checked").getId(), true);
            DFEnvironmentRW env = DaoDb.env(schema);
            DFEntityDataProvider edp = DFEntityDataProviders.find(e);
            DFUpdateInfo info = edp.insert(values, null, env);
            assertTrue(String.valueOf(info.getError()), info.isSuccessful());
            Map<String, Object> row = edp.getData(Collections.singletonList(info.getId()), new HashSet<>(e.getFields().getItems()), env).get(info.getId());
            env.getLock().release();
            assertEquals("R1", row.get(b.getField("Label").getId()));
            assertEquals(12, row.get(b.getField("Slots").getId()));
            assertEquals(2.5, row.get(b.getField("Weight").getId()));
            assertEquals(made.getTime(), ((Date) row.get(b.getField("Made on").getId())).getTime());
            assertEquals(true, row.get(b.getField("Checked").getId()));
            assertEquals(1, db.jt.queryForObject("SELECT COUNT(*) FROM " + ((DBEntityCapability) e).getTableName()
                    + " WHERE MADE_ON IS NOT NULL AND SLOTS = 12", Integer.class).intValue());
        } finally {
            db.drop(((DBEntityCapability) e).getTableName());
        }
    }
}
