/*
 * Exercises the metadata DAO against each TestDb kind: table creation and dropping, schema version
 * tracking, schema items and their order, item and security info, authority tables and
 * restrictions, and the upgrades of legacy tables. A final test checks that the admin tool's Show
 * operation can read what the DAO wrote. Every test starts from a new database on which
 * createDatabaseArtifacts has already run. A JdbcTemplate on that database checks rows the DAO API
 * does not expose. Several reads go through a DAO from a fresh factory call, so the value has to
 * come from the database.
 */
package com.beldetia.ijc.db.dao.schema;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.beldetia.ijc.admintool.api.Observer;
import com.beldetia.ijc.admintool.api.Operations;
import com.beldetia.ijc.admintool.api.operations.Show;
import com.beldetia.ijc.commons.schemamodel.api.IjsItem;
import com.beldetia.ijc.db.dao.schema.api.IjcMetadataDao;
import com.beldetia.ijc.db.dao.schema.api.IjcSchemaDaoFactory;
import com.beldetia.ijc.db.dao.schema.api.IjcSchemaDto;
import com.beldetia.ijc.db.dao.schema.api.IjcSchemaVersion;
import com.beldetia.ijc.db.dao.schema.impl.IjcMetadataDaoImpl;
import com.im.commons.Pair;
import com.im.commons.db.DatabasePlatformX;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.sharing.Roles;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.springframework.jdbc.core.JdbcTemplate;

/** IjcMetadataDao on embedded Derby and on PostgreSQL, reached through IjcSchemaDaoFactory. */
@RunWith(Parameterized.class)
public class MetadataDaoTest {

    /**
     * Rows saved under this key turn isSecurityEnabled on and are what upgradeSecurityTemplates
     * rewrites.
     */
    private static final String SEC = IjcMetadataDaoImpl.SECURITY_CONFIGURATION_PERSISTENCE_KEY;

    @Parameterized.Parameters(name = "{0}")
    public static Collection<Object[]> kinds() {
        return TestDb.kinds();
    }

    private final String kind;
    private TestDb db;
    private IjcMetadataDao dao;
    private JdbcTemplate jdbc;

    public MetadataDaoTest(String kind) {
        this.kind = kind;
    }

    @Before
    public void setUp() throws Exception {
        db = new TestDb(kind);
        dao = IjcSchemaDaoFactory.getInstance().createIjcMetadataDao(db.platform);
        dao.createDatabaseArtifacts();
        // Direct SQL access used to check stored values the DAO does not return, such as
        // encryption markers and item indexes.
        jdbc = db.jdbc();
    }

    @After
    public void tearDown() throws Exception {
        db.close();
    }

    /**
     * Asks the factory again for the same platform on every call.
     */
    private IjcMetadataDao newDao() {
        return IjcSchemaDaoFactory.getInstance().createIjcMetadataDao(db.platform);
    }

    @Test
    public void createsVersionsRolesAndDropsTables() {
        // A newly created database records VER_20_05_19, and a version set afterwards, here
        // VER_6_3, is read back as given.
        assertEquals(IjcSchemaVersion.VER_20_05_19, newDao().getDBSchemaVersion());
        newDao().setSchemaVersionInDB(IjcSchemaVersion.VER_6_3);
        assertEquals(IjcSchemaVersion.VER_6_3, newDao().getDBSchemaVersion());
        // creating again keeps what is there and adds no role twice
        newDao().createDatabaseArtifacts();
        // The count after the rerun is still seven, ADMIN among them.
        assertEquals(7, newDao().getAuthorities().size());
        assertTrue(newDao().getAuthorities().containsKey(Roles.ADMIN));
        // Every listed table must exist and be empty; a missing table would make the COUNT query
        // throw.
        for (String t : new String[]{"IJC_USER", "IJC_CUSTOM_ITEMS", "IJC_CUSTOM_ITEMS_SHARING", "IJC_ITEM_USER",
            "IJC_ITEM_INFO", "IJC_SECURITY_INFO", "IJC_CONNECT_ITEMS", "IJC_CONNECT_STRUCTURES", "IJC_API_KEYS",
            "IJC_SCHEMA_AUTHORITIES", "IJC_VIEWS"}) {
            assertEquals(t, 0, (int) jdbc.queryForObject("SELECT COUNT(*) FROM " + t, Integer.class));
        }
        // After dropping, no table whose name starts with IJC_ is left in the default schema.
        dao.dropDatabaseArtifacts();
        assertEquals(0, tables().length);
    }

    /**
     * The cast assumes the platform is a DatabasePlatformX; names are upper-cased before the
     * prefix test, so they match whether the database reports them in upper or lower case.
     */
    private String[] tables() {
        DatabasePlatformX p = (DatabasePlatformX) db.platform;
        return Arrays.stream(p.getTableNames(p.getDefaultSchemaName()))
                .filter(t -> t.toUpperCase().startsWith("IJC_")).toArray(String[]::new);
    }

    @Test
    public void schemaItemsAreCreatedReadUpdatedReorderedAndDeleted() {
        // The schema row has a null parent and S as its own id; entities E1 and E2 sit under S,
        // and field F1 under E1.
        dao.addIJCSchemaItem("S", null, "S", "SCHEMA", "schemaImpl", "<dbschema id=\"S\"/>");
        dao.addIJCSchemaItem("S", "S", "E1", "ENTITY", "entityImpl", "<dbentity id=\"E1\"/>");
        dao.addIJCSchemaItem("S", "S", "E2", "ENTITY", "entityImpl", "<dbentity id=\"E2\"/>");
        dao.addIJCSchemaItem("S", "E1", "F1", "FIELD", "fieldImpl", "<dbfield id=\"F1\"/>");

        assertEquals("<dbschema id=\"S\"/>", dao.getAllSchemas().get("S").getData());
        Map<String, List<IjcSchemaDto>> items = dao.getAllIJCSchemaItems("S");
        assertEquals(2, items.get("ENTITY").size());
        assertEquals("E1", items.get("FIELD").get(0).getParentId());
        // Indexes follow the insertion order among siblings: E1 gets 0 and E2 gets 1.
        assertEquals(Arrays.asList(0, 1), indexes("E1", "E2"));

        // Each pair gives an item id under parent S with its new index, and the values are stored
        // as given: E1 becomes 2 and E2 becomes 1, with no renumbering.
        dao.updateIJCItemsOrder("S", "S", Arrays.asList(Pair.of("E1", 2), Pair.of("E2", 1)));
        assertEquals(Arrays.asList(2, 1), indexes("E1", "E2"));

        dao.updateIJCSchemaItem("S", "S", "E1", "ENTITY", "newImpl", "<dbentity id=\"E1\" name=\"n\"/>");
        // The schema row itself is updated with a null parent, as when it was added.
        dao.updateIJCSchemaItem("S", null, "S", "SCHEMA", "schemaImpl2", "<dbschema/>");
        IjcSchemaDto e1 = dao.getAllIJCSchemaItems("S").get("ENTITY").stream()
                .filter(i -> i.getItemId().equals("E1")).findFirst().get();
        assertEquals("newImpl", e1.getImplType());
        assertEquals("<dbentity id=\"E1\" name=\"n\"/>", e1.getData());
        assertEquals("schemaImpl2", dao.getAllSchemas().get("S").getImplType());

        // Delete returns a row count: E2 alone gives 1. F1 under parent S gives 0, since F1's
        // parent is E1. S with a null parent gives 3, for S, E1 and F1, which leaves no schemas.
        assertEquals(1, dao.deleteIJCSchemaItem("S", "S", "E2"));
        assertEquals(0, dao.deleteIJCSchemaItem("S", "S", "F1"));
        assertEquals(3, dao.deleteIJCSchemaItem("S", null, "S"));
        assertTrue(dao.getAllSchemas().isEmpty());
    }

    /**
     * Reads ITEM_INDEX for each id of schema S straight from IJC_SCHEMA, in argument order.
     */
    private List<Integer> indexes(String... ids) {
        return Arrays.stream(ids).map(id -> jdbc.queryForObject(
                "SELECT ITEM_INDEX FROM IJC_SCHEMA WHERE SCHEMA_ID = 'S' AND ITEM_ID = ?", Integer.class, id))
                .collect(java.util.stream.Collectors.toList());
    }

    @Test
    public void itemInfoIsUpsertedAndSecurityInfoStoredEncrypted() {
        // The second call for the same schema, item and type replaces the first; of its five
        // extras only the first four are kept, and they are returned after the value.
        dao.updateItemInfo("S", "I", "T", "<a/>", new String[]{"x1"});
        dao.updateItemInfo("S", "I", "T", "<b/>", new String[]{"y1", "y2", "y3", "y4", "y5"});
        assertArrayEquals(new String[]{"<b/>", "y1", "y2", "y3", "y4"}, dao.getItemInfo("S", "I", "T"));
        // An unknown type yields null, and deleting reports true only while the row exists.
        assertNull(dao.getItemInfo("S", "I", "other"));
        assertTrue(dao.deleteItemInfo("S", "I", "T"));
        assertFalse(dao.deleteItemInfo("S", "I", "T"));

        // Security reads as off until a row is stored under SEC.
        assertFalse(dao.isSecurityEnabled("S"));
        String xml = "<beans><bean id=\"a\" class=\"x.A\"/></beans>";
        // The second extra is passed as null, yet EXTRA_2 reads back as text/encrypted and
        // INFO_VALUE starts with {AES}, while getSecurityInfo still returns the plain XML.
        dao.updateSecurityInfo("S", "S", SEC, xml, new String[]{"d", null, "x3", "x4"});
        Map<String, Object> row = jdbc.queryForMap("SELECT INFO_VALUE, EXTRA_2 FROM IJC_SECURITY_INFO");
        assertTrue(String.valueOf(row.get("INFO_VALUE")).startsWith("{AES}"));
        assertEquals("text/encrypted", row.get("EXTRA_2"));
        assertTrue(dao.isSecurityEnabled("S"));
        assertTrue(dao.getSecurityInfo("S", "S", SEC)[0].contains("class=\"x.A\""));
        assertTrue(dao.deleteSecurityInfo("S", "S", SEC));
    }

    @Test
    public void securityUpgradeRewritesXmlAndKeepsAllExtras() {
        dao.addIJCSchemaItem("S", null, "S", "SCHEMA", "schemaImpl", "<dbschema/>");
        // The stored XML names a spring-beans file with a version in it; the upgraded descriptor
        // must contain spring-beans.xsd instead.
        String old = "<beans xmlns=\"b\" loc=\"spring-beans-3.2.xsd\"><bean id=\"a\" class=\"x.A\"/></beans>";
        dao.updateSecurityInfo("S", "S", SEC, old, new String[]{"d", null, "x3", "x4"});

        // For schema S the result holds the old XML first and the rewritten XML second.
        List<String> descriptors = dao.upgradeSecurityTemplates().get("S");
        assertEquals(old, descriptors.get(0));
        assertTrue(descriptors.get(1).contains("spring-beans.xsd"));
        // All extras survive the rewrite, in column order: d, the text/encrypted marker, x3 and
        // x4.
        Map<String, Object> row = jdbc.queryForMap("SELECT EXTRA_1, EXTRA_2, EXTRA_3, EXTRA_4 FROM IJC_SECURITY_INFO");
        assertEquals(Arrays.asList("d", "text/encrypted", "x3", "x4"), Arrays.asList(row.values().toArray()));
        // A DAO from a fresh factory call returns the rewritten XML, so the upgrade was saved.
        assertEquals(descriptors.get(1), newDao().getSecurityInfo("S", "S", SEC)[0]);
    }

    @Test
    public void authorityTablesAreRecreatedAndRestrictionsRead() {
        // The table list taken before dropping is handed to both the drop and the create calls.
        String[] before = tables();
        dao.dropAuthorityTables(before);
        // equalsIgnoreCase matches the name in whatever case the database reports it.
        assertFalse(Arrays.stream(tables()).anyMatch("IJC_AUTHORITIES"::equalsIgnoreCase));
        dao.createAuthorityTables(before);
        // Recreating the tables seeds the seven authorities again.
        assertEquals(7, dao.getAuthorities().size());

        // The rows are inserted by SQL with the property 'visible' and the item 'F1'; they come
        // back under the key VISIBLE and the item f1, with both roles in the set.
        jdbc.update("INSERT INTO IJC_SCHEMA_AUTHORITIES (SCHEMA_ID, ITEM_ID, PROPERTY, AUTHORITY) VALUES ('S', 'F1', 'visible', 'ROLE_ADMIN')");
        jdbc.update("INSERT INTO IJC_SCHEMA_AUTHORITIES (SCHEMA_ID, ITEM_ID, PROPERTY, AUTHORITY) VALUES ('S', 'F1', 'visible', 'ROLE_USER')");
        Map<String, Map<String, java.util.Set<String>>> r = dao.getRestrictionsForSchemaItems("S");
        assertEquals(2, r.get("VISIBLE").get("f1").size());
        // A schema with no restriction rows gives an empty map, not null.
        assertTrue(dao.getRestrictionsForSchemaItems("other").isEmpty());
    }

    @Test
    public void viewsTableAndPickListUpgrades() {
        // the views table made here needs no upgrade; a legacy one with an ID column is replaced by an
        // empty one, once; without the table nothing runs
        assertFalse(dao.upgradeIJCViewsTable());
        // A legacy table with an ID column and one row is built by hand.
        jdbc.execute("DROP TABLE IJC_VIEWS");
        jdbc.execute("CREATE TABLE IJC_VIEWS (ID INTEGER, SCHEMA_ID VARCHAR(32))");
        jdbc.update("INSERT INTO IJC_VIEWS (ID, SCHEMA_ID) VALUES (1, 'S')");
        assertTrue(dao.upgradeIJCViewsTable());
        // The replacement table is empty, so the legacy row is not carried over.
        assertEquals(0, (int) jdbc.queryForObject("SELECT COUNT(*) FROM IJC_VIEWS", Integer.class));
        assertFalse(dao.upgradeIJCViewsTable());
        jdbc.execute("DROP TABLE IJC_VIEWS");
        assertFalse(dao.upgradeIJCViewsTable());

        // Both fields use the standard text implementation type, and only F1 carries
        // distinct-values.
        String std = "IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBTextImpl";
        dao.addIJCSchemaItem("S", "E1", "F1", "FIELD", std,
                "<dbfield id=\"F1\" name=\"Name\"><column name=\"N\"/><distinct-values>true</distinct-values></dbfield>");
        dao.addIJCSchemaItem("S", "E1", "F2", "FIELD", std, "<dbfield id=\"F2\" name=\"Other\"/>");
        dao.replaceDistinctValuesWithPickList63(DFEnvironmentRO.DEV_NULL);

        Map<String, String> xml = new java.util.HashMap<>();
        dao.getAllIJCSchemaItems("S").get("FIELD").forEach(f -> xml.put(f.getItemId(), f.getData()));
        // F1 loses distinct-values, gains a PickList:selectedType xAttr of FIELD_VALUES and keeps
        // its column; F2, which had no distinct-values, stays exactly as stored.
        assertFalse(xml.get("F1").contains("distinct-values"));
        assertTrue(xml.get("F1").contains("<xAttr name=\"PickList:selectedType\" value=\"FIELD_VALUES\"/>"));
        assertTrue(xml.get("F1").contains("<column name=\"N\"/>"));
        assertEquals("<dbfield id=\"F2\" name=\"Other\"/>", xml.get("F2"));
    }

    @Test
    public void ijcadminShowReadsTheTablesTheDaoCreated() throws Exception {
        // A schema S with entity E1 under it; Show returns only the schema-level item.
        dao.addIJCSchemaItem("S", null, "S", "SCHEMA", "schemaImpl", "<dbschema id=\"S\" name=\"Demo\"/>");
        dao.addIJCSchemaItem("S", "S", "E1", "ENTITY", "entityImpl", "<dbentity id=\"E1\" name=\"Items\"/>");
        Show show = Operations.getDefault().findOperation(Show.class);
        // The admin tool opens its own connection from the URL TestDb gives, and passes
        // credentials only when the database kind has a user.
        show.setSource(db.adminUrl());
        if (db.user != null) {
            show.setSourceUsr(db.user);
            show.setSourcePwd(db.password);
        }
        // The observer discards all log and progress messages, and get() waits for the result of
        // run.
        List<? extends IjsItem> items = Operations.getDefault().run(show, new Observer() {
            @Override
            public void log(String msg) {
            }

            @Override
            public void progress(String activity, int progress, int max) {
            }

            @Override
            public void progress(String activity) {
            }
        }, false).get();
        assertEquals(1, items.size());
        assertEquals("S", items.get(0).getItemId());
        assertEquals("SCHEMA", items.get(0).getCategory());
    }
}
