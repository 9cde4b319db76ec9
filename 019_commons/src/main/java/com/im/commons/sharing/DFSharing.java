/*
 * Holds a sharing setting: a code and an unmodifiable list of privileges. Only the three constants
 * have codes 0, 1 and 2, which resolveFromCode maps back to. Sharings built from a list get -1 and
 * are never returned by it.
 */
package com.im.commons.sharing;

import com.google.common.collect.ImmutableList;
import java.util.List;

/**
 * How an item is shared: the privileges granted on it. The three standard sharings have codes:
 * {@link #PRIVATE_AND_HIDDEN} grants nothing, {@link #PRIVATE} lets users copy the item and
 * {@link #SHARED} lets them read and copy it.
 */
public final class DFSharing {

    public static final DFSharing PRIVATE_AND_HIDDEN = new DFSharing(0, ImmutableList.<GrantedSharingPrivilege>of());
    public static final DFSharing PRIVATE = new DFSharing(1, ImmutableList.of(
            new GrantedSharingPrivilege(Roles.USER, SharingPrivilege.COPY)));
    public static final DFSharing SHARED = new DFSharing(2, ImmutableList.of(
            new GrantedSharingPrivilege(Roles.USER, SharingPrivilege.READ),
            new GrantedSharingPrivilege(Roles.USER, SharingPrivilege.COPY)));

    private final int code;
    private final List<GrantedSharingPrivilege> privileges;

    public DFSharing(List<GrantedSharingPrivilege> privileges) {
        // The list is copied into an ImmutableList, so later changes to the caller's list don't
        // reach it, and null items are rejected.
        this(-1, ImmutableList.copyOf(privileges));
    }

    private DFSharing(int code, List<GrantedSharingPrivilege> privileges) {
        this.code = code;
        this.privileges = privileges;
    }

    /** The standard sharing with this code. */
    public static DFSharing resolveFromCode(int code) {
        for (DFSharing s : new DFSharing[]{PRIVATE_AND_HIDDEN, PRIVATE, SHARED}) {
            if (s.code == code) {
                return s;
            }
        }
        // For example, code -1 of a custom sharing throws here.
        throw new IllegalArgumentException("Unknown sharing code " + code);
    }

    /** Code of a standard sharing; -1 for others. */
    public int getCode() {
        return code;
    }

    public List<GrantedSharingPrivilege> getPrivileges() {
        return privileges;
    }

    @Override
    public String toString() {
        // No equals is defined, so two sharings with the same privileges compare by identity.
        return "DFSharing" + privileges;
    }
}
