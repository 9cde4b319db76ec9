/*
 * Runs the remaining schema DAOs against each TestDb kind after createDatabaseArtifacts has made
 * the metadata tables. Each test takes its DAO from the factory for the current platform and
 * covers one area. These are user inventory upserts, invocation and change logging, and user
 * accounts with roles, password expiry and migrated passwords. The rest are login tracking per
 * schema, Connect items, structure mappings and API keys. Some results are checked with raw SQL on
 * the tables the DAOs write.
 */
package com.beldetia.ijc.db.dao.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.beldetia.ijc.db.dao.schema.api.ApiKeyDto;
import com.beldetia.ijc.db.dao.schema.api.ApiKeysDao;
import com.beldetia.ijc.db.dao.schema.api.ConnectCustomItemDto;
import com.beldetia.ijc.db.dao.schema.api.ConnectCustomItemsDao;
import com.beldetia.ijc.db.dao.schema.api.ConnectStructureIdMappingDao;
import com.beldetia.ijc.db.dao.schema.api.ConnectStructureIdMappingDto;
import com.beldetia.ijc.db.dao.schema.api.IjcItemInventoryDao;
import com.beldetia.ijc.db.dao.schema.api.IjcItemInventoryDto;
import com.beldetia.ijc.db.dao.schema.api.IjcLoggingDao;
import com.beldetia.ijc.db.dao.schema.api.IjcSchemaDaoFactory;
import com.beldetia.ijc.db.dao.schema.api.IjcUserDetailsDao;
import com.beldetia.ijc.db.dao.schema.api.IjcUserDto;
import com.beldetia.ijc.db.dao.schema.api.IjcUserLoginDao;
import com.im.commons.sharing.Roles;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

/** The inventory, logging, user, login, Connect and API key DAOs on Derby and PostgreSQL. */
@RunWith(Parameterized.class)
public class OtherDaosTest {

    @Parameterized.Parameters(name = "{0}")
    public static Collection<Object[]> kinds() {
        return TestDb.kinds();
    }

    private final String kind;
    private TestDb db;
    /**
     * The factory singleton serves every test; only the database changes between runs.
     */
    private final IjcSchemaDaoFactory f = IjcSchemaDaoFactory.getInstance();

    public OtherDaosTest(String kind) {
        this.kind = kind;
    }

    @Before
    public void setUp() throws Exception {
        db = new TestDb(kind);
        // Only the metadata tables are created here, and the logging and user DAOs create their
        // own tables inside the tests.
        f.createIjcMetadataDao(db.platform).createDatabaseArtifacts();
    }

    @After
    public void tearDown() throws Exception {
        db.close();
    }

    @Test
    public void inventoryIsUpserted() {
        IjcItemInventoryDao dao = f.createIjcItemInventoryDao(db.platform);
        // Inventory is keyed by schema, item, user and type: the second bob/I1 call replaces <a/>
        // with <b/>, which leaves three rows: bob I1, bob I2 and ann I1.
        dao.addUserInventory(new IjcItemInventoryDto("S", "I1", "bob", "SORT", "<a/>"));
        dao.addUserInventory(new IjcItemInventoryDto("S", "I1", "bob", "SORT", "<b/>"));
        dao.addUserInventory(new IjcItemInventoryDto("S", "I2", "bob", "SORT", "<c/>"));
        dao.addUserInventory(new IjcItemInventoryDto("S", "I1", "ann", "SORT", "<d/>"));
        assertEquals("<b/>", dao.getUserInventory("S", "I1", "bob", "SORT").getData());
        // The counts follow from those three rows: 3 by type, 2 for bob and 2 for item I1.
        assertEquals(3, dao.getUserInventoryForType("S", "SORT").size());
        assertEquals(2, dao.getUserInventoryForUser("S", "bob", "SORT").size());
        assertEquals(2, dao.getUserInventoryForItem("S", "I1", "SORT").size());
        // Removal reports one row, and the lookup then returns null.
        assertEquals(1, dao.removeUserInventory("S", "I1", "bob", "SORT"));
        assertNull(dao.getUserInventory("S", "I1", "bob", "SORT"));
    }

    @Test
    public void invocationsAndChangesAreLogged() {
        IjcLoggingDao dao = f.createIjcLoggingDao(db.platform);
        // The logging tables are not made by createDatabaseArtifacts; they exist only between
        // createTables and deleteTables.
        assertFalse(dao.tablesExist());
        dao.createTables();
        assertTrue(dao.tablesExist());
        dao.logInvocation("inv1", 12, new Timestamp(System.currentTimeMillis()), "save", "bob", "S");
        dao.logChange("inv1", "chg1", 5, "desc", "details", "UPDATE", 3, "FIELD");
        // The change row keeps inv1 as its invocation id, SEQ_INDEX reads 1 and PARENT stays null;
        // numbers go through Number so the check does not depend on each column's Java type.
        Map<String, Object> row = db.jdbc().queryForMap(
                "SELECT INVOCATION_ID, CHANGE_ID, CHANGE_TYPE, AFFECTED_ROWS, ITEM_TYPE, PARENT, SEQ_INDEX FROM IJC_CHANGE_LOG");
        assertEquals(Arrays.asList("inv1", "chg1", "UPDATE", 3L, "FIELD", null, 1L), Arrays.asList(
                row.get("INVOCATION_ID"), row.get("CHANGE_ID"), row.get("CHANGE_TYPE"),
                ((Number) row.get("AFFECTED_ROWS")).longValue(), row.get("ITEM_TYPE"), row.get("PARENT"),
                ((Number) row.get("SEQ_INDEX")).longValue()));
        assertEquals("bob", db.jdbc().queryForObject("SELECT USERNAME FROM IJC_INVOCATION_LOG WHERE INVOCATION_ID = 'inv1'", String.class));
        dao.deleteTables();
        assertFalse(dao.tablesExist());
    }

    @Test
    public void usersAreLoadedWithRolesExpiryAndMigratedPasswords() {
        IjcUserDetailsDao dao = f.createIjcUserDetailsDao(db.platform);
        dao.createTables();
        assertTrue(dao.tablesExist());
        // bob gets 30 password days, is not expired and has two roles; old is added without these
        // and reads -1 days and never expired; new starts expired.
        dao.addUser("bob", "{noop}pw", true, 30, false, new GrantedAuthority[]{Roles.USER, Roles.ADMIN});
        dao.addUser("old", "abc", true, new GrantedAuthority[]{Roles.USER});
        dao.addUser("new", "{bcrypt}x", true, 5, true, new GrantedAuthority[]{Roles.USER});

        UserDetails bob = dao.loadUserByUsername("bob");
        assertEquals("{noop}pw", bob.getPassword());
        assertEquals(2, bob.getAuthorities().size());
        // A password stored without a brace prefix comes back tagged {old}, while a prefixed one
        // comes back unchanged.
        assertEquals("{old}abc", dao.loadUserByUsername("old").getPassword());
        assertFalse(dao.isPasswordExpired("bob"));
        assertTrue(dao.isPasswordExpired("new"));
        assertFalse(dao.isPasswordExpired("old"));
        assertEquals(30, dao.getPasswordDays("bob"));
        assertEquals(-1, dao.getPasswordDays("old"));

        // An empty password with 10 days and false clears new's expiry and sets the days, and the
        // call returns true.
        assertTrue(dao.updatePassword("new", "", 10, false));
        assertFalse(dao.isPasswordExpired("new"));
        assertEquals(10, dao.getPasswordDays("new"));
        assertTrue(dao.updatePassword("bob", "{noop}pw2"));
        assertEquals("{noop}pw2", dao.loadUserByUsername("bob").getPassword());
        dao.updateEnabled("bob", false);
        assertFalse(dao.loadUserByUsername("bob").isEnabled());
        dao.updateAuthorities("bob", new GrantedAuthority[]{Roles.EDIT_DATA});
        // After updateAuthorities, bob's first authority is ROLE_EDIT_DATA.
        assertEquals("ROLE_EDIT_DATA", dao.loadUserByUsername("bob").getAuthorities().iterator().next().getAuthority());
        // All three users are listed, the disabled bob included.
        assertEquals(3, dao.getAllUsers().size());
        dao.deleteUser("old");
        // A deleted user shows up as UsernameNotFoundException, not as null.
        try {
            dao.loadUserByUsername("old");
            fail();
        } catch (UsernameNotFoundException expected) {
        }
    }

    @Test
    public void loginsAreTracked() {
        // The schema row supplies the <dbschema/> XML that the current-logins list carries for
        // bob.
        f.createIjcMetadataDao(db.platform).addIJCSchemaItem("S", null, "S", "SCHEMA", "schemaImpl", "<dbschema/>");
        IjcUserLoginDao dao = f.createIjcUserLoginDao(db.platform);
        // ann is registered for S without connecting; bob's two logins raise LOGIN_COUNT in
        // IJC_USER to 2 and mark him connected.
        dao.addUser("ann", "S");
        dao.login("bob", "S");
        dao.login("bob", "S");
        assertEquals(Integer.valueOf(2), db.jdbc().queryForObject("SELECT LOGIN_COUNT FROM IJC_USER WHERE USERNAME = ?", Integer.class, "bob"));
        assertTrue(dao.getLogin("bob", "S").get().isConnected());
        assertFalse(dao.getLogin("ann", "S").get().isConnected());
        // A schema bob never logged into gives an empty Optional.
        assertFalse(dao.getLogin("bob", "T").isPresent());
        // Only the connected bob is current, while getAllLogins counts ann as well.
        List<? extends IjcUserDto> current = dao.getCurrentLoginsAllSchemas();
        assertEquals(1, current.size());
        assertEquals("<dbschema/>", current.get(0).getSchemaXml());
        assertEquals(2, dao.getAllLogins("S").size());
        dao.logout("bob", "S");
        // After logout no one is current, and deleteUser returns true once and then false.
        assertTrue(dao.getCurrentLoginsAllSchemas().isEmpty());
        assertTrue(dao.deleteUser("bob", "S"));
        assertFalse(dao.deleteUser("bob", "S"));
    }

    @Test
    public void connectItemsStructuresAndApiKeys() {
        ConnectCustomItemsDao items = f.createConnectCustomItemsDao(db.platform);
        items.addCustomItem(new ConnectCustomItemDto("c1", "bob", "SETTINGS", "{\"a\":1}"));
        items.updateCustomItem(new ConnectCustomItemDto("c1", "bob", "SETTINGS", "{\"a\":2}"));
        // The lookup goes by username and type, not by id, and returns the updated data of c1.
        assertEquals("{\"a\":2}", items.getCustomItem("bob", "SETTINGS").getData());
        assertNull(items.getCustomItem("ann", "SETTINGS"));

        ConnectStructureIdMappingDao structures = f.createConnectStructureIdMappingDao(db.platform);
        structures.addStructure(new ConnectStructureIdMappingDto("m1", "C1CCCCC1", "h"));
        structures.addStructure(new ConnectStructureIdMappingDto("m2", "c1ccccc1", "h"));
        // Two structures that differ only in case share the value h and both match it, while the
        // lookup by id keeps the exact text.
        assertEquals(2, structures.getMatchingStructures("h").size());
        assertEquals("c1ccccc1", structures.getStructureById("m2").getStructure());
        assertNull(structures.getStructureById("m3"));

        ApiKeysDao keys = f.createIjcApiKeysDao(db.platform);
        // The expiry is one day ahead: 86400000 ms.
        Date expires = new Date(System.currentTimeMillis() + 86400000L);
        keys.addApiKey(ApiKeyDto.createNew("k1", "S", "bob", "secret", expires, null, Arrays.asList("ROLE_USER", "ROLE_ADMIN")));
        ApiKeyDto k = keys.getApiKeys("S").get(0);
        // Last-used starts empty, and the roles come back in list order.
        assertFalse(k.getLastUsedOn().isPresent());
        assertEquals(Arrays.asList("ROLE_USER", "ROLE_ADMIN"), k.getRoles());
        keys.updateApiKey(new ApiKeyDto("k1", "S", "bob", "secret", k.getCreatedOn(), new Date(), expires, "used",
                Arrays.asList("ROLE_USER")));
        k = keys.getApiKeys("S").get(0);
        // The update sets last-used, a comment and a shorter role list, and all three are read
        // back.
        assertTrue(k.getLastUsedOn().isPresent());
        assertEquals("used", k.getComment().get());
        assertEquals(Arrays.asList("ROLE_USER"), k.getRoles());
        keys.deleteApiKey("k1");
        // Deleting by id alone leaves S with no keys.
        assertTrue(keys.getApiKeys("S").isEmpty());
    }
}
