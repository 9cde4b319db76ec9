/*
 * Runs the admin tool end to end against throwaway Derby databases. Before each test a new
 * in-memory database gets the Derby DDL and the demo schema. A test then invokes ijcadmin with a
 * command line and checks the printed text or queries the metadata tables directly. Commands that
 * change data run once without --apply, where the tables must stay unchanged, and again with it.
 * Migration and the packaging commands create extra databases of their own.
 */
package com.beldetia.ijc.admintool;

import static com.beldetia.ijc.admintool.AdminToolTestSupport.*;
import static org.junit.Assert.*;

import com.beldetia.ijc.commons.schemamodel.api.IjsManager;
import com.beldetia.ijc.commons.schemamodel.api.IjsModel;
import com.beldetia.ijc.commons.schemamodel.api.IjsUser;
import com.beldetia.ijc.commons.schemamodel.api.IjsUserRef;
import com.im.ijcs.api.util.CryptoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Every ijcadmin command on an embedded Derby database made from the shipped DDL.
 */
public class IjcAdminDerbyTest {

    /**
     * Shared across tests so that each database name is new, because an in-memory Derby database
     * lives as long as the JVM and a reused name would see an earlier test's rows.
     */
    private static final AtomicInteger DB_COUNT = new AtomicInteger();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String url;

    @Before
    public void createDatabase() throws Exception {
        url = "jdbc:derby:memory:admin" + DB_COUNT.incrementAndGet();
        // create=true makes Derby create the database on first connect. The demo script needs the
        // tables that the DDL makes, so the order of the two scripts matters.
        runScripts(url + ";create=true", null, null, String.format(DDL, "derby"), DEMO);
    }

    private List<String> query(String sql) throws Exception {
        return rows(url, null, null, sql);
    }

    @Test
    public void versionHelpAndMissingOption() throws Exception {
        assertTrue(ijcadmin("--version").startsWith("ijcadmin version 1."));
        String help = ijcadmin();
        for (String command : new String[]{"changeOwner", "clone", "createIJS", "createJWS", "delete", "inventory",
            "migrate", "rename", "security", "show", "unlock", "users"}) {
            // The name followed by a newline checks that each command is listed on a line of its
            // own, not just mentioned in the text.
            assertTrue(command, help.contains(command + "\n"));
        }
        assertTrue(ijcadmin("help", "clone").contains("usage: ijcadmin clone"));
        // The -n name option is left out, to check that the error message comes with the command's
        // usage.
        String missing = ijcadmin("rename", "-s", url, "-sid", "S1");
        assertTrue(missing, missing.startsWith("Missing required option: n"));
        assertTrue(missing.contains("usage: ijcadmin rename"));
    }

    @Test
    public void showInventoryAndUsers() throws Exception {
        assertTrue(ijcadmin("show", "-s", url).contains("S1:S1\tDemo; SCHEMA; Demo schema"));
        String items = ijcadmin("show", "-s", url, "-sid", "S1", "-c", "ENTITY");
        assertTrue(items.contains("S1:E2\tAssays; ENTITY"));
        // The -c filter keeps field items out of the listing.
        assertFalse(items.contains("FIELD"));
        // Inventory reports the schema editing lock that the demo data gives to alice.
        assertTrue(ijcadmin("inventory", "-s", url).contains("S1:S1\tSCHEMA_EDITING_LOCK; alice"));
        String users = ijcadmin("users", "-s", url, "-sid", "S1");
        assertTrue(users.contains("alice\tS1") && users.contains("bob\tS1"));
    }

    @Test
    public void schemaQualifiedUrlFindsTheTables() throws Exception {
        // the user's default schema is OTHER; the tables are in APP, named by the URI's fragment
        assertTrue(ijcadmin("show", "-s", url + "#APP", "-u", "other").contains("S1:S1\tDemo"));
    }

    @Test
    public void loginTimeKeepsTheTimeOfDay() throws Exception {
        IjsModel model = IjsManager.forUri(url).getSchemaModel().get();
        long loginTime = 1767361500000L; // 2026-01-02 13:45 UTC
        model.addUsers(Collections.singletonList(
                IjsUser.builder().identifiedBy(IjsUserRef.get("S1", "carol")).loginAt(loginTime).build()));
        // A second model, opened as user other on the APP schema, reads the stored user back.
        IjsModel reread = IjsManager.forUri(url + "#APP", "other", "").getSchemaModel().get();
        // Exact millisecond equality would fail if only the date part of the login time were kept.
        assertEquals(Long.valueOf(loginTime), reread.findUser(IjsUserRef.get("S1", "carol")).get().getLoginTime());
    }

    @Test
    public void securitySetAndRemoved() throws Exception {
        File config = tmp.newFile("security.xml");
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<security/>\n";
        Files.writeString(config.toPath(), xml);
        ijcadmin("security", "-s", url, "-sid", "S1", "--security-config", config.toURI().toString(),
                "--description", "Strict", "--apply");
        // rows joins columns with |, so the split gives the value, the description and the content
        // type in that order.
        String[] row = query("select INFO_VALUE, EXTRA_1, EXTRA_2 from IJC_SECURITY_INFO").get(0).split("\\|");
        // The configuration is stored encrypted and must decrypt to the exact file text.
        assertEquals(xml, CryptoUtils.decrypt(row[0]));
        assertEquals("Strict", row[1]);
        assertEquals("text/encrypted", row[2]);
        ijcadmin("security", "-s", url, "-sid", "S1", "--remove", "--apply");
        assertTrue(query("select * from IJC_SECURITY_INFO").isEmpty());
    }

    @Test
    public void cloneAndDelete() throws Exception {
        ijcadmin("clone", "-s", url, "-sid", "S1", "-n", "Copy");
        // Without --apply the clone is only reported, so there is still one schema root.
        assertEquals(1, query("select * from IJC_SCHEMA where GENERIC_TYPE = 'SCHEMA'").size());
        ijcadmin("clone", "-s", url, "-sid", "S1", "-n", "Copy", "--apply");
        List<String> schemas = query("select SCHEMA_ID, ITEM_VALUE from IJC_SCHEMA where GENERIC_TYPE = 'SCHEMA' and SCHEMA_ID <> 'S1'");
        assertEquals(1, schemas.size());
        // The copy's id is generated, so it is read back before the other checks.
        String copyId = schemas.get(0).split("\\|")[0];
        assertTrue(schemas.get(0).contains("<name>Copy</name>"));
        // The copy has seven schema rows and two custom items, the same counts as S1 in the demo
        // data.
        assertEquals(7, query("select * from IJC_SCHEMA where SCHEMA_ID = '" + copyId + "'").size());
        assertEquals(2, query("select * from IJC_CUSTOM_ITEMS where SCHEMA_ID = '" + copyId + "'").size());

        ijcadmin("delete", "-s", url, "-sid", copyId, "--apply");
        assertTrue(query("select * from IJC_SCHEMA where SCHEMA_ID = '" + copyId + "'").isEmpty());
        // Deleting the copy leaves the original's seven rows in place.
        assertEquals(7, query("select * from IJC_SCHEMA where SCHEMA_ID = 'S1'").size());
    }

    @Test
    public void renameUnlockAndChangeOwner() throws Exception {
        ijcadmin("rename", "-s", url, "-sid", "S1", "-iid", "L1", "-n", "Hits", "--apply");
        assertEquals("[Hits]", query("select NAME from IJC_CUSTOM_ITEMS where ID = 'L1'").toString());

        ijcadmin("unlock", "-s", url, "-sid", "S1", "--apply");
        // After unlocking S1, no lock rows are left anywhere in the demo database.
        assertTrue(query("select * from IJC_ITEM_USER").isEmpty());

        // Several item ids go comma-separated in one -iid value.
        ijcadmin("changeOwner", "-s", url, "-sid", "S1", "-iid", "V1,L1", "-o", "alice", "--apply");
        // L1 belonged to bob before this, and now both items belong to alice.
        assertEquals("[L1|alice, V1|alice]", query("select ID, USERNAME from IJC_CUSTOM_ITEMS order by ID").toString());
    }

    @Test
    public void migrateTakesItemsOfEveryOwner() throws Exception {
        String target = "jdbc:derby:memory:admin" + DB_COUNT.incrementAndGet();
        // The target gets tables but no demo data.
        runScripts(target + ";create=true", null, null, String.format(DDL, "derby"));
        ijcadmin("migrate", "-s", url, "-sid", "S1", "-t", target);
        // Without --apply the target stays empty.
        assertTrue(rows(target, null, null, "select * from IJC_SCHEMA").isEmpty());
        ijcadmin("migrate", "-s", url, "-sid", "S1", "-t", target, "--apply");
        assertEquals(7, rows(target, null, null, "select * from IJC_SCHEMA").size());
        // Items of both owners arrive, and each keeps its owner.
        assertEquals("[L1|bob, V1|alice]", rows(target, null, null, "select ID, USERNAME from IJC_CUSTOM_ITEMS order by ID").toString());

        // the source database schema in an entity's table names becomes the target's, in each of them
        String other = "jdbc:derby:memory:admin" + DB_COUNT.incrementAndGet();
        // Connecting as user OTHER makes OTHER the default schema, so the DDL creates the tables
        // there.
        runScripts(other + ";create=true", "OTHER", null, String.format(DDL, "derby"));
        ijcadmin("migrate", "-s", url + "#APP", "-sid", "S1", "-t", other + "#OTHER", "--apply");
        // The #APP and #OTHER fragments name the source and target schemas explicitly.
        assertEquals("[<entity schema=\"OTHER\"><name>Assays</name><value>OTHER.ASSAYS</value><value>OTHER.ASSAYS_UL</value></entity>]",
                rows(other, null, null, "select ITEM_VALUE from OTHER.IJC_SCHEMA where ITEM_ID = 'E2'").toString());
    }

    @Test
    public void createIjsWritesEncryptedConnection() throws Exception {
        File out = tmp.newFolder();
        // The password is passed so that it can be written into the generated .ijs file.
        ijcadmin("createIJS", "-s", url, "-u", "app", "-p", "secret", "-sid", "S1", "-out", out.getPath(), "--apply");
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(new File(out, "Demo.ijs"))) {
            // The .ijs file is an XML properties file.
            props.loadFromXML(in);
        }
        assertEquals("S1", props.getProperty("schema.id"));
        // The password is stored AES-encrypted, and decryptProperties restores the plain value.
        assertTrue(CryptoUtils.isAES(props.getProperty("database.password")));
        CryptoUtils.decryptProperties(props);
        assertEquals("secret", props.getProperty("database.password"));
    }

    @Test
    public void createJwsPacksTheLocalDatabase() throws Exception {
        String folder = new File(tmp.getRoot(), "localdb").getPath();
        // This test needs an on-disk database, since createJWS packs the database folder into its
        // zip.
        runScripts("jdbc:derby:" + folder + ";create=true", null, null, String.format(DDL, "derby"), DEMO);
        File out = tmp.newFolder();
        ijcadmin("createJWS", "-s", "jdbc:derby:" + folder + "#APP", "-sid", "S1", "-out", out.getPath(), "--apply");
        assertTrue(new File(out, "Demo.ijp").isFile());
        try (ZipFile zip = new ZipFile(new File(out, "Demo.zip"))) {
            assertNotNull(zip.getEntry(".server/Demo.ijs"));
            // Derby keeps service.properties in each database folder, so its presence shows the
            // database was copied.
            assertNotNull(zip.getEntry(".server/Demo/db/service.properties"));
        }
    }

    @Test
    public void inMemoryBackendAnswers() throws Exception {
        // A mijs: URI needs no database setup here and lists no items.
        assertTrue(ijcadmin("show", "-s", "mijs:test").contains("0 item(s) fetched."));
    }
}
