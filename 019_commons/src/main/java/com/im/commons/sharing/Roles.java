/*
 * Constants for the authorities the program checks, each a SimpleGrantedAuthority named with the
 * ROLE_ prefix.
 */
package com.im.commons.sharing;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

/**
 * The roles the program knows. Each equals the {@link SimpleGrantedAuthority} of its name.
 */
public final class Roles {

    /**
     * DFSharing.PRIVATE and SHARED grant their privileges to this role.
     */
    public static final GrantedAuthority USER = new SimpleGrantedAuthority("ROLE_USER");
    public static final GrantedAuthority EDIT_DATA = new SimpleGrantedAuthority("ROLE_EDIT_DATA");
    public static final GrantedAuthority EDIT_SCHEMA = new SimpleGrantedAuthority("ROLE_EDIT_SCHEMA");
    public static final GrantedAuthority ADMIN = new SimpleGrantedAuthority("ROLE_ADMIN");
    public static final GrantedAuthority EXPORT_DATA = new SimpleGrantedAuthority("ROLE_EXPORT_DATA");
    public static final GrantedAuthority EDIT_SCRIPT = new SimpleGrantedAuthority("ROLE_EDIT_SCRIPT");
    public static final GrantedAuthority EXPORT_STRUCTURE_AS_IMAGE_ONLY = new SimpleGrantedAuthority("ROLE_EXPORT_STRUCTURE_AS_IMAGE_ONLY");

    /**
     * No instances; only the constants are used.
     */
    private Roles() {
    }
}
