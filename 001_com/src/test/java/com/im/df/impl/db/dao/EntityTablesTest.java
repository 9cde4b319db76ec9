/*
 * Builds and promotes entities over real tables on Derby, PostgreSQL and MariaDB, then checks what
 * the database holds afterwards. Each test makes its own table or entity, named with
 * System.nanoTime, and drops it in finally, releasing the environment lock first where one was
 * taken. Values go in through the entity data provider and are read back both through it and with
 * plain SQL on the JdbcTemplate, so the column names the builder chose are checked as well.
 */
package com.im.df.impl.db.dao;

import com.beldetia.dif.db.api.schema.DBSchemaImpl;
import com.beldetia.ijc.mdif.builders.EntityBuilder;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.DBEntityCapability;
import com.im.df.api.capabilities.StandardEntityCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.dml.DFEntityDataProviders;
import com.im.df.api.support.DFNewType;
import com.im.df.api.support.DFNewTypeWellKnownOptions;
import com.im.df.api.support.DFUpdateInfo;
import com.im.df.api.util.DIFUtilities;
import com.im.commons.db.util.SchemaQualifiedName;
import java.sql.Date;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

import static org.junit.Assert.*;

/**
 * Entities of plain tables on each database: new ones with fields over new columns (a static URL
 * field among them), holding the values written through their data provider, and re-created with
 * their tables by the entity builder;
 * date and binary columns of a promoted table as fields, a table keyed by text refused.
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
    public void builtFieldsHoldTheValuesInserted() throws Throwable {
        DaoDb db = DaoDb.get(dbName);
        DBSchemaImpl schema = db.schema();
        // nanoTime % 100000 keeps the name short while making a clash with a table left over from
        // an earlier run unlikely.
        EntityBuilder b = EntityBuilder.newStandardEntity(schema, "Racks " + System.nanoTime() % 100000);
        // The URL field is set up through its own chained builder, which finishField closes before
        // buildEntity is called.
        b.addTextField("Label").addIntField("Slots").addFloatField("Weight").addDateField("Made on").addBooleanField("Checked")
                .buildStaticUrlField("Home").mimeType("text/html").size(200).finishField();
        DFEntity e = b.buildEntity();
        try {
            // 86,400,000 ms is one day, so this instant lies exactly 20,000 days after the epoch,
            // at midnight UTC, with no time of day that a DATE column could drop.
            java.util.Date made = new java.util.Date(86_400_000L * 20_000);
            Map<String, Object> values = new HashMap<>();
            values.put(b.getField("Label").getId(), "R1");
            values.put(b.getField("Slots").getId(), 12);
            values.put(b.getField("Weight").getId(), 2.5);
            values.put(b.getField("Made on").getId(), made);
            values.put(b.getField("Checked").getId(), true);
            values.put(b.getField("Home").getId(), "https://example.org/racks/R1");
            DFEnvironmentRW env = DaoDb.env(schema);
            DFEntityDataProvider edp = DFEntityDataProviders.find(e);
            DFUpdateInfo info = edp.insert(values, null, env);
            assertTrue(String.valueOf(info.getError()), info.isSuccessful());
            // Every field of the entity is requested, so all six values come back along with the
            // key.
            Map<String, Object> row = edp.getData(Collections.singletonList(info.getId()), new HashSet<>(e.getFields().getItems()), env).get(info.getId());
            // Released as soon as the data is read, before the assertions, so a failing assertion
            // cannot leave the lock held.
            env.getLock().release();
            assertEquals("R1", row.get(b.getField("Label").getId()));
            assertEquals(12, row.get(b.getField("Slots").getId()));
            assertEquals(2.5, row.get(b.getField("Weight").getId()));
            // Compared as epoch milliseconds, because the value read back need not be the same
            // Date class.
            assertEquals(made.getTime(), ((java.util.Date) row.get(b.getField("Made on").getId())).getTime());
            assertEquals(true, row.get(b.getField("Checked").getId()));
            assertEquals("https://example.org/racks/R1", row.get(b.getField("Home").getId()));
            // The label "Made on" became column MADE_ON and "Slots" became SLOTS, on every
            // database.
            assertEquals(1, db.jt.queryForObject("SELECT COUNT(*) FROM " + ((DBEntityCapability) e).getTableName()
                    + " WHERE MADE_ON IS NOT NULL AND SLOTS = 12", Integer.class).intValue());
        } finally {
            db.drop(((DBEntityCapability) e).getTableName());
        }
    }

    @Test
    public void deleteIfExistsRecreatesTheEntityAndItsTable() throws Throwable {
        DaoDb db = DaoDb.get(dbName);
        DBSchemaImpl schema = db.schema();
        // The full nanoTime is used because the same name is built twice below.
        String name = "Tubes" + System.nanoTime();
        DFEntity first = EntityBuilder.newStandardEntity(schema, name).addTextField("Label").buildEntity();
        String table = ((DBEntityCapability) first).getTableName();
        DFEnvironmentRW env = DaoDb.env(schema);
        try {
            // One row goes in, so an empty table later proves that the table was made anew.
            assertTrue(DFEntityDataProviders.find(first).insert(new HashMap<>(), null, env).isSuccessful());
        } finally {
            env.getLock().release();
        }
        // deleteIfExists(true) lets this same-named build replace the first entity and its table.
        DFEntity second = EntityBuilder.newStandardEntity(schema, name).addTextField("Label").deleteIfExists(true).buildEntity();
        try {
            assertNotSame(first, second);
            // Only the new entity is left in the schema.
            assertEquals(Collections.singletonList(second), schema.getEntities().getItems());
            assertNotNull(second.getFields().findItemByName("Label"));
            // The table keeps its old name yet is empty, so the old table and its row were dropped
            // and the table re-created.
            assertEquals(0, (int) db.jt.queryForObject("SELECT COUNT(*) FROM " + table, Integer.class));
        } finally {
            db.drop(table);
        }
    }

    @Test
    public void dateAndBinaryColumnsOfAPromotedTableAreReadAndWritten() throws Exception {
        DaoDb db = DaoDb.get(dbName);
        // PostgreSQL has no BLOB type and keeps bytes in BYTEA.
        String table = db.table("made DATE, photo " + (dbName.equals("postgresql") ? "BYTEA" : "BLOB"));
        DBSchemaImpl schema = db.schema();
        DFEnvironmentRW env = DaoDb.env(schema);
        try {
            DFEntity e = DaoDb.promote(schema, table, StandardEntityCapability.class, env);
            DFEntityDataProvider edp = DFEntityDataProviders.find(e);
            String made = db.id(e, "made");
            String photo = db.id(e, "photo");
            Map<String, Object> row = new HashMap<>();
            row.put(made, Date.valueOf("2024-02-29"));
            row.put(photo, new byte[]{1, 2, 3});
            DFUpdateInfo info = edp.insert(row, null, env);
            assertTrue(String.valueOf(info.getError()), info.isSuccessful());
            Map<String, Object> back = edp.getData(Collections.singletonList(info.getId()), new HashSet<>(e.getFields().getItems()), env).get(info.getId());
            // Compared as milliseconds, the DATE value must round-trip unchanged.
            assertEquals(Date.valueOf("2024-02-29").getTime(), ((java.util.Date) back.get(made)).getTime());
            assertArrayEquals(new byte[]{1, 2, 3}, (byte[]) back.get(photo));
        } finally {
            env.getLock().release();
            db.drop(table);
        }
    }

    @Test
    public void tableKeyedByTextIsRefusedWithTheReason() throws Exception {
        DaoDb db = DaoDb.get(dbName);
        String table = db.n("codes" + System.nanoTime());
        // The key is text, so no entity of the standard type may use this table.
        db.jt.execute("CREATE TABLE " + table + " (code VARCHAR(10) PRIMARY KEY, label VARCHAR(20))");
        try {
            DBSchemaImpl schema = db.schema();
            // Takes the first new-entity type offering the standard capability; its options are
            // cast to the standard table options.
            DFNewType<DFEntity> nt = DIFUtilities.findFirstAppropriateNewType(schema.getEntities().getNewTypes(), true,
                    new Class[]{StandardEntityCapability.class}, null);
            DFNewTypeWellKnownOptions.NewStandardDBEntity opts = (DFNewTypeWellKnownOptions.NewStandardDBEntity) nt.getOptions();
            opts.setNewDFItemName("Codes");
            opts.setTableName(new SchemaQualifiedName(null, table));
            // The table is refused before any entity is made, and the reason names the key column.
            assertFalse(opts.isValid());
            assertEquals("The table " + table + " cannot be used for this entity type: its key " + db.n("code") + " is not an integer",
                    opts.getErrorMessage());
        } finally {
            db.drop(table);
        }
    }

    /** On MariaDB a schema is a database of its own: a same-named table there lends no columns. */
    @Test
    public void promotedTableTakesOnlyItsOwnColumns() throws Exception {
        DaoDb db = DaoDb.get(dbName);
        String table = db.table("name VARCHAR(20)");
        // A second schema holds a table with the same name and extra columns.
        String other = db.n("other" + System.nanoTime() % 100000);
        db.jt.execute("CREATE SCHEMA " + other);
        db.jt.execute("CREATE TABLE " + other + "." + table + " (id INTEGER PRIMARY KEY, colour VARCHAR(10), hardness INTEGER)");
        DBSchemaImpl schema = db.schema();
        DFEnvironmentRW env = DaoDb.env(schema);
        try {
            DFEntity e = DaoDb.promote(schema, table, StandardEntityCapability.class, env);
            // Only id and name come back; colour and hardness from the other schema's table must
            // not leak in.
            assertEquals(Arrays.asList(db.n("id"), db.n("name")), e.getFields().getItems().stream().map(f -> f.getName()).collect(Collectors.toList()));
        } finally {
            env.getLock().release();
            db.drop(table);
            db.drop(other + "." + table);
            // The tables in the schema are dropped first; Derby also requires RESTRICT when
            // dropping the schema.
            db.jt.execute("DROP SCHEMA " + other + (dbName.equals("derby") ? " RESTRICT" : ""));
        }
    }
}
