/*
 * Pins down behaviour that callers rely on: name normalisation and free-name search in Utils,
 * batching of ids in ListSplitters, and the sharing codes of DFSharing with their granted
 * privileges. Each test is independent and uses only static calls.
 */
package com.im.commons.util;

import com.im.commons.sharing.DFSharing;
import com.im.commons.sharing.GrantedSharingPrivilege;
import com.im.commons.sharing.Roles;
import com.im.commons.sharing.SharingPrivilege;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Rules the callers rest on: free names, identifiers, batches of ids and sharing codes.
 */
public class UtilsTest {

    @Test
    public void findsFreeNameAfterNormalizing() {
        String n = Utils.normalize("my table-1");
        assertEquals("my_table_1", n);
        assertEquals("_1a", Utils.normalize("1a"));
        // "S" is not among ["T"], so it comes back unchanged.
        assertEquals("S", Utils.findFreeName("S", Arrays.asList("T"), null, "_", false));
        // Ignoring case, "s" blocks "S" and "S_2" is taken, so the result is "S_3".
        assertEquals("S_3", Utils.findFreeName("S", Arrays.asList("s", "S_2"), null, "_", false));
        // With case counting, "s_2" does not block "S_2", while "S" is taken, so "S_2" is
        // returned.
        assertEquals("S_2", Utils.findFreeName("S", Arrays.asList("S", "s_2"), null, "_", true));
        assertTrue(Utils.containsIgnoreCase(new String[]{"ijc_schema"}, "IJC_SCHEMA"));
        assertEquals(32, Utils.createGuid().length());
    }

    @Test
    public void splitsIdsIntoBatches() {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < 2001; i++) {
            ids.add(i);
        }
        List<List<Comparable<?>>> parts = ListSplitters.splitByLength(ids);
        // 2001 ids make three batches. The second holds 1000 and the third starts at id 2000, so
        // batches keep the input order and hold at most 1000 ids: 1000, 1000, 1.
        assertEquals(3, parts.size());
        assertEquals(1000, parts.get(1).size());
        assertEquals(2000, parts.get(2).get(0));
        // An empty input yields no batches, not a single empty one.
        assertTrue(ListSplitters.splitByLength(Collections.<Integer>emptyList()).isEmpty());
    }

    @Test
    public void sharingCodesResolveToTheirPrivileges() {
        assertSame(DFSharing.SHARED, DFSharing.resolveFromCode(DFSharing.SHARED.getCode()));
        // PRIVATE_AND_HIDDEN resolves to a sharing that grants no privileges at all.
        assertTrue(DFSharing.resolveFromCode(DFSharing.PRIVATE_AND_HIDDEN.getCode()).getPrivileges().isEmpty());
        assertTrue(DFSharing.SHARED.getPrivileges().containsAll(DFSharing.PRIVATE.getPrivileges()));
        assertTrue(DFSharing.SHARED.getPrivileges().contains(new GrantedSharingPrivilege(
                new org.springframework.security.core.authority.SimpleGrantedAuthority("ROLE_USER"), SharingPrivilege.READ)));
        // Roles.ADMIN equals a plain authority named ROLE_ADMIN.
        assertEquals(Roles.ADMIN, new org.springframework.security.core.authority.SimpleGrantedAuthority("ROLE_ADMIN"));
        try {
            // An unknown code throws IllegalArgumentException rather than returning null.
            DFSharing.resolveFromCode(99);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
