/*
 * Runs the schema validator end to end against a database that a subclass supplies through
 * fixture(), so the same checks run on each database product. Each test first calls sound() to
 * create the database and store schema S1. It may then damage tables or metadata through db before
 * writing the .ijs file and running the validator through a ValidatorFixture.Run. The Run's
 * listeners record started stages, schemas and one line per check that did not succeed. Assertions
 * match those lines by stage and step, and compare their counts with the validator's own check
 * statistics.
 */
package com.beldetia.ijc.schema.validator;

import static org.junit.Assert.*;

import com.beldetia.ijc.schema.validator.api.ElementResult.Type;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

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

    /**
     * Set by sound(); every helper that touches db must run after it, or it is still null.
     */
    private ValidatorFixture db;

    /**
     * Writes a new .ijs file for schema S1 into its own temporary folder on each call, so one test
     * can run the validator twice on the same database state. warn turns on the unused-items
     * search, and other schemas of the database are not validated.
     */
    private ValidatorFixture.Run run(boolean warn) throws Exception {
        File ijs = db.createIjs(tmp.newFolder(), "S1", "Demo");
        return new ValidatorFixture.Run(ijs, warn, false).execute();
    }

    /**
     * Creates the database and stores schema S1 named Demo; the return value is always null and no
     * test reads it.
     */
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
        // Seven stages start for one schema when the warning about unused items is on.
        assertEquals(7, run.stages.size());
        assertTrue(run.validator.getCheckStatistics().get(Type.SUCCESS) > 10);
    }

    @Test
    public void eachFaultComesOutOfItsStageAndStep() throws Exception {
        sound();
        // Dropping table ASSAY and column NAME of CPD breaks entity E2 and field F2 in the data,
        // while the remaining faults below are added as metadata rows.
        db.jdbc.execute("DROP TABLE ASSAY");
        db.jdbc.execute("ALTER TABLE CPD DROP COLUMN NAME");
        // The item's XML stops after its start tag, so reading the entity from XML fails.
        db.item("S1", "S1", "E9", "ENTITY", ValidatorFixture.P + "DBEntity", "<dbentity id=\"E9\"");
        db.item("S1", "S1", "R2", "RELATIONSHIP", ValidatorFixture.P + "Relationship", "<relationship id=\"R2\" type=\"ONE_TO_ONE\""
                + " srcEntityId=\"E1\" srcFieldId=\"F9\" dstEntityId=\"E3\" dstFieldId=\"F6\"><name>Broken</name></relationship>");
        // E3 points at the existing CPD table, but no data tree uses it, which only the
        // unused-items stage reports.
        db.entity("S1", "E3", "Spare", "CPD", "F6");
        db.field("S1", "E3", "F6", "Id", ValidatorFixture.INT, "ID");
        db.custom("S1", "D1", "V2", "Bad form", "VIEW", ValidatorFixture.P + "FormView", ValidatorFixture.form("E1", "F99"), 2, "alice");
        db.custom("S1", "E2", "CF3", "Bad calc", "FIELD", ValidatorFixture.CALC, ValidatorFixture.calc("CF3", "F9", null), 2, "alice");
        db.custom("S1", "F4", "L2", "Bad list", "LIST", ValidatorFixture.P + "List", ValidatorFixture.list("1", "x"), 2, "alice");
        db.custom("S1", "D1", "Q2", "Bad query", "QUERY", ValidatorFixture.P + "Query", "<expression><edge>R9</edge></expression>", 2, "alice");
        db.custom("S1", "D1", "SC2", "Broken", "SCRIPT", ValidatorFixture.P + "Script", ValidatorFixture.script("def x = ("), 2, "alice");
        ValidatorFixture.Run run = run(true);
        String[][] expected = {
            {"XML metadata validation / Read XML for all entities", "FAILURE Could not read entity from xml"},
            {"Schema integrity validation / Entity integrity", "' found for entity 'Assays', id E2"},
            {"Schema integrity validation / Field integrity", "FAILURE Column 'NAME' not found in table"},
            {"Schema integrity validation / Relationship integrity", "FAILURE Source field id F9 not found for relationship 'Broken'"},
            {"Schema integrity validation / Calculated field integrity", "FAILURE Missing field id F9 referenced by Calculated field 'CF3'"},
            {"Schema integrity validation / View integrity", "FAILURE View 'Bad form', id V2 in datatree 'Compounds', id D1 is missing bound [field id F99]"},
            {"Schema integrity validation / List integrity", "FAILURE List 'Bad list', id L2 for field 'Compound', id F4 contains invalid values x"},
            {"Schema integrity validation / Query integrity", "FAILURE Referenced relationship id R9 not found for query 'Bad query'"},
            {"Unused items search / Entity without datatree", "WARNING No datatree uses entity 'Spare', id E3"},
            {"Customization validation / Groovy scripts for schema/datatree", "FAILURE Script 'Broken', id SC2 for datatree 'Compounds', id D1 failed to compile"},
        };
        // Each pair is looked up as a line starting with stage / step and containing the text; on
        // failure the whole report is printed.
        for (String[] e : expected) {
            assertNotNull(e[1] + " in " + run.report, run.find(e[0], e[1]));
        }
        assertEquals(Type.FAILURE, run.result);
        assertEquals(7, run.stages.size());
        // Report lines of each type must equal the validator's statistics for that type, so no
        // check is counted without being reported and none is reported without being counted.
        for (Type type : new Type[]{Type.WARNING, Type.FAILURE}) {
            long lines = run.report.stream().filter(l -> l.contains(": " + type + " ")).count();
            assertEquals(type.toString(), lines, (long) run.validator.getCheckStatistics().get(type));
        }
        // without the warning no unused item is looked for
        assertNull(run(false).find("Unused items search / Entity without datatree", "Spare"));
    }

    @Test
    public void missingMetadataColumnStopsTheRun() throws Exception {
        sound();
        db.jdbc.execute("ALTER TABLE IJC_USER DROP COLUMN LOGIN_COUNT");
        ValidatorFixture.Run run = run(false);
        assertEquals(Type.CRITICAL_FAILURE, run.result);
        assertNotNull(run.report.toString(), run.find("DB tables validation / IJC_USER table", "FAILURE Table 'IJC_USER' does not have column 'LOGIN_COUNT'"));
        // Only three stages start, so the stages after the failing table check never run.
        assertEquals(3, run.stages.size());
    }

    /** Also: the integrity stage leaves open the data source that the next schema reuses. */
    @Test
    public void allSchemasOfTheDatabase() throws Exception {
        sound();
        db.storeSchema("S2", "Other");
        File ijs = db.createIjs(tmp.newFolder(), "S1", "Demo");
        // allSchemas makes the validator go over S2 as well, although the file was written for S1
        // only.
        ValidatorFixture.Run run = new ValidatorFixture.Run(ijs, false, true).execute();
        assertEquals(run.report.toString(), Type.SUCCESS, run.result);
        assertEquals("[Demo 1/2, Other 2/2]", run.schemas.toString());
        // Three stages run once, then four per schema: 3 + 2 * 4 = 11.
        assertEquals(3 + 2 * 4, run.stages.size());
    }

    @Test
    public void cancelFromAnotherThread() throws Exception {
        sound();
        File ijs = db.createIjs(tmp.newFolder(), "S1", "Demo");
        // The run is built but not executed yet, so the listener below is in place before any
        // stage starts.
        ValidatorFixture.Run run = new ValidatorFixture.Run(ijs, false, false);
        CountDownLatch atXml = new CountDownLatch(1);
        CountDownLatch cancelled = new CountDownLatch(1);
        // Holds the validating thread at the first step of the XML stage until the test thread has
        // called cancel, so the cancel always arrives at the same point.
        run.validator.onStepChange((step, started) -> {
            if (started && run.stages.get(run.stages.size() - 1).startsWith("XML")) {
                atXml.countDown();
                await(cancelled);
            }
        });
        ExecutorService exec = Executors.newSingleThreadExecutor();
        // execute runs on the executor's single thread, while this thread waits for atXml and then
        // cancels.
        Future<ValidatorFixture.Run> done = exec.submit(run::execute);
        await(atXml);
        run.validator.cancel();
        cancelled.countDown();
        // The timeout turns a validator that never returns into a failed test instead of a hung
        // one.
        done.get(60, TimeUnit.SECONDS);
        exec.shutdown();
        assertTrue(run.validator.isCancelled());
        // The XML stage was the last one to start, so no stage began after the cancel.
        assertEquals("XML metadata validation", run.stages.get(run.stages.size() - 1));
        // the 17 checks of the setup stages, then the running stage stopped after its first step
        assertEquals(18, (int) run.validator.getCheckStatistics().get(Type.SUCCESS));
    }

    /**
     * Waits up to 60 seconds and fails the assertion on timeout; an interrupt is rethrown as
     * IllegalStateException so callers need not declare it.
     */
    private static void await(CountDownLatch latch) {
        try {
            assertTrue(latch.await(60, TimeUnit.SECONDS));
        } catch (InterruptedException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** The message names the custom field, not a Guava Optional. */
    @Test
    public void unreadableCustomFieldIsNamed() throws Exception {
        sound();
        // The custom field's data is a cut-off start tag, so reading it from XML fails.
        db.custom("S1", "E1", "CF1", "Odd", "FIELD", ValidatorFixture.P + "ExtensionField", "<extensionfield", 2, "alice");
        ValidatorFixture.Run run = run(false);
        assertNotNull(run.report.toString(), run.find("XML metadata validation / Read XML for all custom fields",
                "FAILURE Could not read custom field 'Odd', id CF1 from xml"));
    }
}
