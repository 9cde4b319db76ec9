/*
 * An immutable pair of a role and a privilege, equal when both match, so it can serve as a list
 * item or a set key.
 */
package com.im.commons.sharing;

import java.util.Objects;
import org.springframework.security.core.GrantedAuthority;

/**
 * A sharing privilege granted to a role.
 */
public final class GrantedSharingPrivilege {

    private final GrantedAuthority role;
    private final SharingPrivilege privilege;

    public GrantedSharingPrivilege(GrantedAuthority role, SharingPrivilege privilege) {
        this.role = role;
        this.privilege = privilege;
    }

    public GrantedAuthority getRole() {
        return role;
    }

    public SharingPrivilege getPrivilege() {
        return privilege;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof GrantedSharingPrivilege)) {
            return false;
        }
        GrantedSharingPrivilege other = (GrantedSharingPrivilege) obj;
        // Roles compare by equals, so any authority equal to Roles.USER matches; the enum
        // privilege compares by identity.
        return Objects.equals(role, other.role) && privilege == other.privilege;
    }

    @Override
    public int hashCode() {
        return Objects.hash(role, privilege);
    }

    @Override
    public String toString() {
        // For example, Roles.USER with COPY prints ROLE_USER:COPY.
        return role + ":" + privilege;
    }
}
