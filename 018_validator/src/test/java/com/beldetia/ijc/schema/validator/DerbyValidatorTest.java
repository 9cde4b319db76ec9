/*
 * Runs the inherited validator chain tests on embedded Derby, adding one test for a local project.
 * fixture() gives each call a new in-memory database, named from a static counter. The extra test
 * stores a schema in a file-based database under the project's .server folder, writes the
 * project's marker properties, then edits the generated .ijs so that it is marked local, points to
 * a different URL and has no schema. The validator still has to succeed through all seven stages.
 */
package com.beldetia.ijc.schema.validator;

import static org.junit.Assert.*;

import com.beldetia.ijc.schema.validator.api.ElementResult.Type;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/**
 * The validator chain on embedded Derby, each test in a new in-memory database; and a local
 * project, whose connection file is pointed at the project's own database.
 */
public class DerbyValidatorTest extends ValidatorChainTest {

    /**
     * Static, so database names stay unique across all test instances in the JVM.
     */
    private static final AtomicInteger COUNT = new AtomicInteger();

    @Override
    protected ValidatorFixture fixture() throws Exception {
        // Calls yield memory:validator1, validator2 and so on, created on first connect, with
        // schema APP.
        return new ValidatorFixture("jdbc:derby:memory:validator" + COUNT.incrementAndGet() + ";create=true", null, null, "APP");
    }

    @Test
    public void localProjectUsesItsOwnDatabase() throws Exception {
        File project = tmp.newFolder("project");
        File server = new File(project, ".server");
        // The database lives at .server/Demo/db inside the project folder.
        String db = new File(server, "Demo/db").getPath();
        ValidatorFixture local = new ValidatorFixture("jdbc:derby:" + db + ";create=true", null, null, "APP");
        local.storeSchema("S1", "Demo");
        File ijs = local.createIjs(server, "S1", "Demo");
        new File(project, ".wbproject").mkdir();
        Files.writeString(new File(project, ".wbproject/project.properties").toPath(), "local.database.type=derby\n");
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(ijs)) {
            props.loadFromXML(in);
        }
        // Marked local, with a URL pointing elsewhere and the schema entry removed, so success
        // depends on the project's own database.
        props.setProperty("database.local", "true");
        props.setProperty("database.url", "jdbc:derby:elsewhere");
        props.remove("database.schema");
        try (FileOutputStream out = new FileOutputStream(ijs)) {
            props.storeToXML(out, null, "UTF-8");
        }
        ValidatorFixture.Run run = new ValidatorFixture.Run(ijs, false, false).execute();
        assertEquals(run.report.toString(), Type.SUCCESS, run.result);
        // The run must report all seven stages.
        assertEquals(7, run.stages.size());
    }
}
