/*
 * Checks that the schema DAOs work on a MariaDB database while another database on the same server
 * already holds a full set of the metadata tables. Creation, role seeding, schema items, list
 * sizes, users and logins are then all exercised on the second, fresh database.
 */
package com.beldetia.ijc.db.dao.schema;

import static org.junit.Assert.assertEquals;

import com.beldetia.ijc.db.dao.schema.api.IjcCustomItemsDao;
import com.beldetia.ijc.db.dao.schema.api.IjcCustomItemsDto;
import com.beldetia.ijc.db.dao.schema.api.IjcMetadataDao;
import com.beldetia.ijc.db.dao.schema.api.IjcSchemaDaoFactory;
import com.beldetia.ijc.db.dao.schema.api.IjcUserDetailsDao;
import com.im.commons.sharing.Roles;

import java.util.Set;

import org.junit.Test;
import org.springframework.security.core.GrantedAuthority;

/** The metadata DAOs on MariaDB, from a jdbc:mariadb: URL naming no schema. */
public class MariaDbDaosTest {

    /** Also: the tables of the server's other databases don't count as the database's own. */
    @Test
    public void freshDatabaseBesideAnotherWithItsOwnTables() throws Exception {
        IjcSchemaDaoFactory f = IjcSchemaDaoFactory.getInstance();
        // try-with-resources closes both databases, in reverse order, even when an assertion
        // fails.
        try (TestDb other = new TestDb(TestDb.MARIADB); TestDb db = new TestDb(TestDb.MARIADB)) {
            // other is fully created before db, so its tables already exist when db's creation
            // runs; db still ends up with seven authorities of its own.
            f.createIjcMetadataDao(other.platform).createDatabaseArtifacts();
            IjcMetadataDao dao = f.createIjcMetadataDao(db.platform);
            dao.createDatabaseArtifacts();
            assertEquals(7, dao.getAuthorities().size());
            dao.addIJCSchemaItem("S", null, "S", "SCHEMA", "schemaImpl", "<dbschema/>");
            assertEquals(Set.of("S"), dao.getAllSchemas().keySet());

            IjcCustomItemsDao items = f.createIjcCustomItemsDao(db.platform);
            // Size -1 is given, yet 12 is read back from the xAttr-list-size attribute in the
            // contents.
            items.addCustomItem(IjcCustomItemsDto.createNew("S", "E1", "L", "list", null, "LIST", "listImpl", -1,
                    "<list xAttr-list-size=\"12\"/>", "bob"));
            assertEquals(12, items.getCustomItemsForAllUsers("S", "LIST", true).get("E1").get(0).getSize());

            IjcUserDetailsDao users = f.createIjcUserDetailsDao(db.platform);
            users.createTables();
            users.addUser("bob", "{noop}pw", true, new GrantedAuthority[]{Roles.USER});
            // The password comes back with the {noop} prefix it was stored with.
            assertEquals("{noop}pw", users.loadUserByUsername("bob").getPassword());
            // bob's login on S is read back as exactly one row through a second factory call.
            f.createIjcUserLoginDao(db.platform).login("bob", "S");
            assertEquals(1, f.createIjcUserLoginDao(db.platform).getAllLogins("S").size());
        }
    }
}
