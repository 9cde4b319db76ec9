package com.beldetia.ijc.schema.validator;

import static org.junit.Assert.*;

import com.beldetia.ijc.schema.validator.api.ElementResult.Type;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The validator on a schema stored in a real database and described by the .ijs file that
 * {@code ijcadmin createIJS} writes, sound and with one fault at a time.
 */
public abstract class ValidatorChainTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A new database (schema) with the metadata and data tables. */
    protected abstract ValidatorFixture fixture() throws Exception;

    private ValidatorFixture db;

    private ValidatorFixture.Run run(boolean warn) throws Exception {
        File ijs = db.createIjs(tmp.newFolder(), "S1", "Demo");
        return new ValidatorFixture.Run(ijs, warn, false).execute();
    }

    private ValidatorFixture.Run sound() throws Exception {
        db = fixture();
        db.storeSchema("S1", "Demo");
        return null;
    }

    @Test
    public void soundSchemaIsValid() throws Exception {
        sound();
        ValidatorFixture.Run run = run(true);
        assertEquals(run.report.toString(), Type.SUCCESS, run.result);
        assertEquals(7, run.stages.size());
        System.err.println("STATS " + run.validator.getCheckStatistics() + run.report);
        assertTrue(run.validator.getCheckStatistics().get(Type.SUCCESS) > 10);
    }
}
