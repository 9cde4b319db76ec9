/*
 * Builds a cartridge entity through EntityBuilder with chemical terms fields, then reopens it to
 * add another such field and a text field. It inserts one row and reads the computed columns back
 * with plain SQL. It also checks that an unparsable formula is refused with its message and leaves
 * no field, and that the promotion options reject a table without a molecule column. Setup
 * releases the environment's lock because the builders obtain it themselves; the insert obtains
 * and releases its own lock.
 */
package com.beldetia.ijc.db.jpc;

import com.beldetia.ijc.db.jpc.dif.JPCEntity;
import com.beldetia.ijc.db.jpc.dif.JPCExistingEntityNT;
import com.beldetia.ijc.db.jpc.dif.JPCFieldChemicalTerms;
import com.beldetia.ijc.mdif.builders.EntityBuilder;
import com.im.commons.db.ddl.GenericColumnType;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.EnvUtils;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.dml.DFEntityDataProviders;
import com.im.df.api.support.DFUpdateInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * A cartridge entity with chemical terms fields (each with a column named after it) and a text
 * field through the builders, where an invalid formula is refused; a table without a molecule column refused by the options of a promoted entity.
 */
public class JPCOptionsTest {

    private static JPCDb db;

    @BeforeClass
    public static void create() throws Exception {
        db = new JPCDb();
        // plain has no molecule column; only the options test uses it.
        db.jt.execute("CREATE TABLE plain (id SERIAL PRIMARY KEY, name TEXT)");
        db.env.getLock().release(); // the builders take the schema's lock themselves
    }

    @AfterClass
    public static void drop() throws Exception {
        if (db != null) {
            db.drop();
        }
    }

    @Test
    public void chemicalTermsFieldsThroughTheBuilders() throws Throwable {
        EntityBuilder eb = EntityBuilder.newCartridgeEntity(db.schema, "Reagents");
        eb.buildChemicalTermsField("Half").fieldType(GenericColumnType.FLOAT).formula("atomCount() / 2").finishField();
        JPCEntity entity = (JPCEntity) eb.buildEntity();
        assertEquals("atomCount() / 2", ((JPCFieldChemicalTerms) eb.getField("Half")).getFormula());
        // A FLOAT field type gives Double as the field class.
        assertEquals(Double.class, eb.getField("Half").getFieldClass());
        // Opens the existing Reagents entity by name to add more fields. The later SELECT reads
        // all three columns from one table.
        EntityBuilder more = EntityBuilder.buildEntity(db.schema, "Reagents");
        more.buildChemicalTermsField("Atoms plus one").fieldType(GenericColumnType.INTEGER).formula("atomCount() + 1").finishField()
                .addTextField("Supplier").buildEntity();
        // A separate lock is taken just for the insert. It is released before any assertion, so a
        // failed assertion does not leave it held.
        DFEnvironmentRW env = EnvUtils.createDefaultEnvironmentRW(db.schema.getLockable().obtainLock("test"), "test", false);
        Map<String, Object> row = new HashMap<>();
        row.put(DFFields.findStructureField(entity).getId(), "CCO");
        row.put(more.getField("Supplier").getId(), "Acme");
        DFUpdateInfo info = DFEntityDataProviders.find(entity).insert(row, null, env);
        env.getLock().release();
        assertTrue(String.valueOf(info.getError()), info.isSuccessful());
        // For CCO with 3 atoms, atomCount() / 2 gives 1.5 and atomCount() + 1 gives 4. List
        // equality compares types, so the columns must come back as a Double and an Integer.
        // Column names follow the field names, for example "Atoms plus one" becomes
        // atoms_plus_one.
        assertEquals(Arrays.asList(1.5, 4, "Acme"), Arrays.asList(db.jt.queryForObject(
                "SELECT half, atoms_plus_one, supplier FROM " + entity.getTableName(), (rs, i) -> new Object[]{rs.getObject(1), rs.getObject(2), rs.getObject(3)})));
        try {
            EntityBuilder.buildEntity(db.schema, "Reagents").buildChemicalTermsField("Bad").fieldType(GenericColumnType.INTEGER)
                    .formula("atomCount(").finishField().buildEntity();
            fail();
        } catch (IllegalStateException e) {
            // The unbalanced parenthesis is reported with this exact message.
            assertEquals("Missing ')' in the formula.", e.getMessage());
        }
        // The refused field must leave nothing behind on the entity.
        assertNull(entity.getFields().findItemByName("Bad"));
    }

    @Test
    public void tableWithoutMoleculeColumnRefusedByTheOptions() {
        JPCExistingEntityNT nt = (JPCExistingEntityNT) JPCDb.newType(db.schema.getEntities().getNewTypes(), JPCExistingEntityNT.class);
        // Setting the table name alone is enough to make the options check the table.
        nt.getOptions().setTableName(new SchemaQualifiedName("public", "plain"));
        assertFalse(nt.getOptions().isValid());
        assertEquals("The table public.plain cannot be used for this entity type", nt.getOptions().getErrorMessage());
    }
}
