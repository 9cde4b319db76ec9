package com.beldetia.ijc.db.jpc;

import com.beldetia.ijc.db.jpc.dif.JPCEntity;
import com.beldetia.ijc.db.jpc.dif.JPCExistingEntityNT;
import com.beldetia.ijc.db.jpc.dif.JPCFieldChemicalTerms;
import com.beldetia.ijc.mdif.builders.EntityBuilder;
import com.im.commons.db.ddl.GenericColumnType;
import com.im.commons.db.util.SchemaQualifiedName;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * A cartridge entity with chemical terms fields through the builders, where an invalid formula is
 * refused; a table without a molecule column refused by the options of a promoted entity.
 */
public class JPCOptionsTest {

    private static JPCDb db;

    @BeforeClass
    public static void create() throws Exception {
        db = new JPCDb();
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
        assertEquals(Double.class, eb.getField("Half").getFieldClass());
        try {
            EntityBuilder.buildEntity(db.schema, "Reagents").buildChemicalTermsField("Bad").fieldType(GenericColumnType.INTEGER)
                    .formula("atomCount(").finishField().buildEntity();
            fail();
        } catch (IllegalStateException e) {
            assertEquals("Missing ')' in the formula.", e.getMessage());
        }
        assertNull(entity.getFields().findItemByName("Bad"));
    }

    @Test
    public void tableWithoutMoleculeColumnRefusedByTheOptions() {
        JPCExistingEntityNT nt = (JPCExistingEntityNT) JPCDb.newType(db.schema.getEntities().getNewTypes(), JPCExistingEntityNT.class);
        nt.getOptions().setTableName(new SchemaQualifiedName("public", "plain"));
        assertFalse(nt.getOptions().isValid());
        assertEquals("The table public.plain cannot be used for this entity type", nt.getOptions().getErrorMessage());
    }
}
