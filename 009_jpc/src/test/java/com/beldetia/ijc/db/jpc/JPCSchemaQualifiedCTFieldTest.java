/*
 * Creates an entity whose table, the mixed-case "Mols", lies in the schema "other". It then adds a
 * chemical terms field with the formula atomCount() + 1 and checks that the formula is read back
 * and that removing the field drops its function. Name order runs the read-back test first, so the
 * removal comes last and leaves the shared ct removed.
 */
package com.beldetia.ijc.db.jpc;

import com.beldetia.ijc.db.jpc.dif.JPCEntity;
import com.beldetia.ijc.db.jpc.dif.JPCFieldChemicalTerms;
import com.beldetia.ijc.db.jpc.dif.JPCNewCTFieldNT;
import com.beldetia.ijc.db.jpc.dif.JPCNewEntityNT;
import com.beldetia.ijc.db.sgc.dif.SGCNewCTFieldNTO;
import com.im.commons.db.util.SchemaQualifiedName;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/**
 * The chemical terms field of an entity whose table (mixed-case name) is in a database schema of
 * its own, while its function is created unqualified.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JPCSchemaQualifiedCTFieldTest {

    private static JPCDb db;
    private static JPCEntity entity;
    private static JPCFieldChemicalTerms ct;

    @BeforeClass
    public static void create() throws Exception {
        db = new JPCDb();
        // The schema must exist before the entity's table is created in it.
        db.jt.execute("CREATE SCHEMA other");
        JPCNewEntityNT nt = (JPCNewEntityNT) JPCDb.newType(db.schema.getEntities().getNewTypes(), JPCNewEntityNT.class);
        // A mixed-case name in a non-default schema means the generated SQL must qualify and case
        // the table correctly for the field's column and trigger.
        nt.getOptions().setTableName(new SchemaQualifiedName("other", "Mols"));
        entity = (JPCEntity) nt.create(db.env).iterator().next();
        JPCNewCTFieldNT ctNt = (JPCNewCTFieldNT) JPCDb.newType(entity.getFields().getNewTypes(), JPCNewCTFieldNT.class);
        ((SGCNewCTFieldNTO) ctNt.getOptions()).setFormula("atomCount() + 1");
        ct = (JPCFieldChemicalTerms) ctNt.create(db.env).iterator().next();
    }

    @AfterClass
    public static void drop() throws Exception {
        if (db != null) {
            db.drop();
        }
    }

    @Test
    public void formulaIsReadBackFromTheFunction() {
        // The formula is expected to come from the function created in the database, not from the
        // options object.
        assertEquals("atomCount() + 1", ct.getFormula());
    }

    @Test
    public void removingTheFieldDropsItsFunction() {
        entity.getFields().remove(ct, true, db.env);
        // pg_proc is not filtered by schema, so this count covers the field's function wherever it
        // was created.
        assertEquals(Integer.valueOf(0), db.jt.queryForObject("SELECT count(*) FROM pg_proc WHERE proname LIKE 'ctfn_%'", Integer.class));
    }
}
