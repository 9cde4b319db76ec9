/*
 * Runs the custom-item DAO against every database kind TestDb supplies, each test on a new
 * database whose metadata tables are created first. Setup adds three VIEW items under schema S and
 * parent E1: A owned by bob, and B and C owned by ann. It also grants the USER role read access on
 * C alone, so what bob sees depends on ownership versus sharing. The tests check which items a
 * user gets, their order, sharing codes, contents and indexes. They also cover how full-item
 * update, delete and list-size reading behave.
 */
package com.beldetia.ijc.db.dao.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.beldetia.ijc.db.dao.schema.api.IjcCustomItemsDao;
import com.beldetia.ijc.db.dao.schema.api.IjcCustomItemsDto;
import com.beldetia.ijc.db.dao.schema.api.IjcSchemaDaoFactory;
import com.im.commons.sharing.DFSharing;
import com.im.commons.sharing.GrantedSharingPrivilege;
import com.im.commons.sharing.Roles;
import com.im.commons.sharing.SharingPrivilege;
import com.im.ijcs.api.ddl.dto.UserItemInfo;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

/** IjcCustomItemsDao: custom items shared by role or owned by a user, on Derby and PostgreSQL. */
@RunWith(Parameterized.class)
public class CustomItemsDaoTest {

    /**
     * Each element of TestDb.kinds() becomes one run of every test; its first value goes to the
     * constructor and into the run name.
     */
    @Parameterized.Parameters(name = "{0}")
    public static Collection<Object[]> kinds() {
        return TestDb.kinds();
    }

    private final String kind;
    private TestDb db;
    private IjcCustomItemsDao dao;

    public CustomItemsDaoTest(String kind) {
        this.kind = kind;
    }

    @Before
    public void setUp() throws Exception {
        // A new TestDb is made for every test and closed in tearDown.
        db = new TestDb(kind);
        IjcSchemaDaoFactory f = IjcSchemaDaoFactory.getInstance();
        // createDatabaseArtifacts must run first, because the custom-items DAO writes into tables
        // such as IJC_CUSTOM_ITEMS that the metadata DAO creates.
        f.createIjcMetadataDao(db.platform).createDatabaseArtifacts();
        dao = f.createIjcCustomItemsDao(db.platform);
        // Items are added in the order A, B, C with size -1; C, the third added, is later read
        // back with index 2.
        for (String[] i : new String[][]{{"A", "bob"}, {"B", "ann"}, {"C", "ann"}}) {
            dao.addCustomItem(IjcCustomItemsDto.createNew("S", "E1", i[0], "name " + i[0], null, "VIEW", "viewImpl",
                    -1, "<view id=\"" + i[0] + "\"/>", i[1]));
        }
        // Only C gets a grant, READ for the USER role, so bob reaches C through his role and A
        // through ownership, but never B.
        dao.setSharing("S", "C", new DFSharing(Collections.singletonList(
                new GrantedSharingPrivilege(Roles.USER, SharingPrivilege.READ))));
    }

    @After
    public void tearDown() throws Exception {
        db.close();
    }

    /**
     * Returns the ids grouped under parent E1 in the order the DAO gave them, or an empty list
     * when the map has no E1 key.
     */
    private static List<String> ids(Map<String, List<IjcCustomItemsDto>> items) {
        return items.getOrDefault("E1", Collections.emptyList()).stream().map(IjcCustomItemsDto::getId)
                .collect(Collectors.toList());
    }

    @Test
    public void itemsAreVisibleToOwnerAndThroughSharedRoles() {
        // bob asks with the USER role and READ privilege, so the result mixes the shared item C
        // with his own item A.
        Map<String, List<IjcCustomItemsDto>> items = dao.getCustomItems("S", "bob", "VIEW",
                Collections.singletonList(Roles.USER), SharingPrivilege.READ);
        // C comes before A; B is absent because ann owns it and it is not shared.
        assertEquals(List.of("C", "A"), ids(items));
        IjcCustomItemsDto c = items.get("E1").get(0);
        // An item reached through sharing reports the SHARED code, while bob's own unshared item
        // below reports PRIVATE_AND_HIDDEN.
        assertEquals(DFSharing.SHARED.getCode(), c.getSharing());
        assertEquals("<view id=\"C\"/>", c.getContents().get());
        assertEquals(Integer.valueOf(2), c.getIndex().get());

        // With no roles and a null privilege only ownership counts, which leaves just A, and the
        // NoData variant returns it without contents.
        Map<String, List<IjcCustomItemsDto>> own = dao.getCustomItemsNoData("S", "bob", "VIEW",
                Collections.emptyList(), null);
        assertEquals(List.of("A"), ids(own));
        assertFalse(own.get("E1").get(0).getContents().isPresent());
        assertEquals(DFSharing.PRIVATE_AND_HIDDEN.getCode(), own.get("E1").get(0).getSharing());
        // Across all users, with false passed, all three items come back in the order B, C, A.
        assertEquals(List.of("B", "C", "A"), ids(dao.getCustomItemsForAllUsers("S", "VIEW", false)));
        // C keeps the single grant from setUp, while A gives an empty privilege list rather than
        // null.
        assertEquals(1, dao.getSharing("S", "C").getPrivileges().size());
        assertTrue(dao.getSharing("S", "A").getPrivileges().isEmpty());
    }

    @Test
    public void rowWithoutOwnerIsReadableByEveryone() {
        // Clearing USERNAME with plain SQL creates an ownerless row, something the DAO calls in
        // this test never produce.
        db.jdbc().update("UPDATE IJC_CUSTOM_ITEMS SET USERNAME = NULL WHERE ID = 'B'");
        Map<String, List<IjcCustomItemsDto>> items = dao.getCustomItemsNoData("S", "bob", "VIEW",
                Collections.emptyList(), null);
        // B becomes visible to bob without any role, and its owner name reads back as null.
        assertTrue(ids(items).contains("B"));
        assertNull(items.get("E1").stream().filter(i -> i.getId().equals("B")).findFirst().get().getOwnerName());
    }

    @Test
    public void fullItemUpdateDeleteAndListSize() {
        // Reads item A in full: its contents are present and its size is the -1 it was stored
        // with.
        IjcCustomItemsDto a = dao.getFullCustomItem(new UserItemInfo("S", "VIEW", "A"));
        assertEquals("<view id=\"A\"/>", a.getContents().get());
        assertEquals(-1, a.getSize());
        // carl makes the change on a copy that names ann as owner; afterwards changedBy is carl,
        // createdBy stays bob and the owner is ann.
        dao.updateCustomItem("carl", a.withContents("<view v=\"2\"/>").withOwner("ann"));
        IjcCustomItemsDto a2 = dao.getFullCustomItem(new UserItemInfo("S", "VIEW", "A"));
        assertEquals("<view v=\"2\"/>", a2.getContents().get());
        assertEquals("carl", a2.getChangedBy());
        assertEquals("bob", a2.getCreatedBy());
        assertEquals("ann", a2.getOwnerName());
        dao.deleteCustomItem("S", "A");
        // Once A is deleted, getFullCustomItem returns null rather than throwing.
        assertNull(dao.getFullCustomItem(new UserItemInfo("S", "VIEW", "A")));

        // The item is stored with size 0, but its contents carry xAttr-list-size 3, and the size
        // read back is 3.
        dao.addCustomItem(IjcCustomItemsDto.createNew("S", "E1", "L", "list", "d", "LIST", "listImpl", 0,
                "<list xAttr-list-size=\"3\"/>", "bob"));
        IjcCustomItemsDto list = dao.getCustomItemsForAllUsers("S", "LIST", true).get("E1").get(0);
        assertEquals(3, list.getSize());
        assertEquals("d", list.getDescription().get());
    }
}
